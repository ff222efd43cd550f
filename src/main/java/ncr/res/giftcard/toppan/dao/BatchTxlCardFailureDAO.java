/*
 * Keeps request messages that failed to reach the center in the TXL_CARD_FAILURE table and hands
 * them back later for revocation. storeRequest inserts a row in state 0. readUnsent scans the
 * state-0 rows oldest first and returns the first one still within REVOCATION_TIMEOUT; it marks
 * each older row as expired (state 2) through updateStore. The id it returns is meant to be passed
 * back to updateStore with the outcome. All statements run on the single Connection held by
 * DataBaseConnection, and every SQLException is logged through IoWriter and Snap before it is
 * rethrown.
 */
package ncr.res.giftcard.toppan.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.model.Message;

/**
 * 障害電文を保存用テーブルを提供
 *   TXL_CARD_FAILURE
 */
public class BatchTxlCardFailureDAO implements ITxlCardFailureDAO {
    static final String PROGNAME = "CARDFDAO";
    /**
     * 5*60*60*1000 = 18,000,000 ms, five hours. A pending row older than this is no longer
     * returned by readUnsent and is marked expired. The field is not final, so package code can
     * change it at runtime.
     */
    static long REVOCATION_TIMEOUT = 5 * 60 * 60 * 1000;
    DataBaseConnection databaseConnection;
    IoWriter iow;
    Snap snap;

    /**
     * コンストラクタ
     * @param dbc : データベースコネクション
     * @param iow : IoWriter
     * @param snap : Snap
     */
    public BatchTxlCardFailureDAO(DataBaseConnection dbc, IoWriter iow, Snap snap) {
        this.databaseConnection = dbc;
        this.iow = iow;
        this.snap = snap;
    }

    /**
     * 電文を保存
     *  @throws java.sql.SQLException
     */
    @Override
    public void storeRequest(Message request) throws SQLException {
        Connection connection = databaseConnection.getConnection();
        // id is not supplied, so the table must generate it. createTime comes from getdate() on
        // the database server, while readUnsent compares it with the JVM clock, so the two clocks
        // must agree for expiry to be judged correctly.
        try (PreparedStatement ps = connection.prepareStatement(
                "insert into TXL_CARD_FAILURE (createTime, terminal, tx, state) values (getdate(),?,?,0)")) {
            ps.setString(1, request.getTerminalCode());
            ps.setString(2, request.getMessage());
            ps.executeUpdate();
        } catch (SQLException e) {
            logException("障害電文保存失敗:" + request.getTerminalCode(), request, e);
            // Rethrown after logging so the caller decides what to do. CenterAccess swallows it,
            // relying on this log entry.
            throw e;
        }
    }

    /**
     * 電文の状態を更新する。取り消し済みの場合、センターのエラーコードも保存する
     * @param id : 保存電文のPrimary Key
     * @param status : 取り消し状態フラグ(0:未確定, 1:取り消し済み, 2:期限切れ)
     * @param response : センターレスポンス電文（status が 1 以外の場合は使用しない）
     * @throws java.sql.SQLException
     */
    @Override
    public void updateStore(int id, int status, Message response) throws SQLException {
        Connection connection = databaseConnection.getConnection();
        try (PreparedStatement ps = connection.prepareStatement(
                "update TXL_CARD_FAILURE set state=?, centerStatus=? where id=?")) {
            ps.setInt(1, status);
            // The center status is the error code followed by the sub error code. Every other
            // status writes NULL and never touches response, which is why readUnsent can pass null
            // with status 2.
            if (status == 1) { // 取り消し済みなら記録する
                ps.setString(2, response.getErrorCode() + response.getSubErrorCode());
            } else {
                ps.setNull(2, Types.CHAR);
            }
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            logException("障害電文更新失敗(" + id + "):" + status, e);
            throw e;
        }
    }

    /**
     * データベースから未取消の電文を読み込む（期限内で最も古い一つ）
     * @param msg : 読み込んだ電文の格納先
     * @return key：０以上の場合Keyで更新すべきである。読み取りなしの場合は -1。
     * @throws java.sql.SQLException
     */
    @Override
    public int readUnsent(Message msg) throws SQLException {
        Connection connection = databaseConnection.getConnection();
        ArrayList<Integer> listTimeouts = new ArrayList<>();
        int resultId = -1;
        // データベースから読み込む
        try (PreparedStatement ps = connection.prepareStatement(
            "select id, createTime, tx from TXL_CARD_FAILURE where state=0 order by createTime asc")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    Timestamp ts = rs.getTimestamp(2);
                    // Example: a row created at 10:00:00 is still returned at 15:00:00 exactly (ts
                    // + 18,000,000 equals now) but expires one millisecond later. Rows come in
                    // ascending createTime, so only rows before the first in-date one can be
                    // stale, and the loop stops there.
                    if (ts.getTime() + REVOCATION_TIMEOUT >= System.currentTimeMillis()) {
                        resultId = id;
                        msg.setMessage(rs.getString(3));
                        break;
                    }
                    listTimeouts.add(id);
                }
            }
        } catch (SQLException e) {
            logException("障害電文読取失敗", e);
            throw e;
        }
        // まとめて古すぎる電文に期限切れを記入する
        for(int timeoutId : listTimeouts) {
            updateStore(timeoutId, 2, null);
        }
        // -1 means nothing pending was in date, and msg is then left unchanged.
        return resultId;
    }

    /**
     * E0 entries carry only the exception snapshot; the E1 overload below also snapshots the
     * message.
     */
    void logException(String msg, Exception e) {
        iow.write(' ', PROGNAME, "E0", msg,
            snap.write("exception", e));
    }

    void logException(String msg, Message data, Exception e) {
        iow.write(' ', PROGNAME, "E1", msg,
            data.snap(snap),
            snap.write("exception", e));
    }

}
