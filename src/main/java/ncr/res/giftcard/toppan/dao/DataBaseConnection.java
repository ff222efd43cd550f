/*
 * Opens and holds the one JDBC Connection that BatchTxlCardFailureDAO uses. The Config constructor
 * loads the driver class by name and then tries DriverManager.getConnection, retrying after a
 * fixed pause and rethrowing the last failure. The other constructor wraps a connection the caller
 * already has. close can be called repeatedly, and getConnection returns null after it.
 */
package ncr.res.giftcard.toppan.dao;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ncr.res.giftcard.toppan.model.Config;

/**
 * データベースコネクションを生成する
 */
public class DataBaseConnection implements Closeable {
    final static int DATABASE_RECONNECTION_TIMES = 3;
    final static int DATABASE_RECONNECTION_INTERVAL = 3000; // msec
    Connection connection;

    /**
     * コンストラクタ
     * @param config : DBへのコネクションを生成するConfigオブジェクト
     */
    public DataBaseConnection(Config config) throws SQLException {
        // ドライバをロードする
        try {
            // A failure here, including a null driver name, is swallowed. The attempts below then
            // fail on their own if no registered driver accepts the URL.
            Class.forName(config.getDriver());
        } catch (Exception e) {
            // ignore
        }
        // データベースにコネクションを生成する
        for ( int i = 0 ; i <= DATABASE_RECONNECTION_TIMES ; ++i ) {
            try {
                connection = DriverManager.getConnection(config.getJdbc(),
                        config.getUser(), config.getPassword());
                break;
            } catch (SQLException e) {
                // Only the final attempt's exception reaches the caller; earlier ones are
                // discarded.
                if (i == DATABASE_RECONNECTION_TIMES) {
                    throw e;
                }
                try {
                    Thread.sleep(DATABASE_RECONNECTION_INTERVAL);
                } catch (Exception x) {
                    // ignore
                }
            }
        }
    }

    /**
     * コネクション情報のコンストラクタ
     * @param conn : DBConnection情報
     */
    public DataBaseConnection(Connection conn) {
        this.connection = conn;
    }

    /**
     * データベースのclose処理
     */
    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // ignore
            }
            // Nulling the field makes a second close do nothing.
            connection = null;
        }
    }

    /**
     * データベースと接続されたコネクションを返す
     * @return コネクション
     */
    public Connection getConnection() {
        return connection;
    }
}
