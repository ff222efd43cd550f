/*
 * Tests the failure-table DAO and DataBaseConnection against an in-memory H2 database in SQL
 * Server mode. setUp builds a fresh database from the bundled schema before every test and
 * tearDown closes it, so generated ids restart at 1 and tests address rows as 1, 2 and 3.
 * CenterAccessTest also uses the static helpers config, openDatabase, dao, request and row.
 */
package ncr.res.giftcard.toppan.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;
import ncr.res.giftcard.toppan.model.MessageBuilder;
import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

/**
 * 障害電文テーブルとデータベース接続のテスト(H2 メモリ DB)
 */
public class BatchTxlCardFailureDAOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    DataBaseConnection dbc;
    BatchTxlCardFailureDAO dao;

    /**
     * Only the database settings and the company code are set. A null jdbc suits callers that
     * never connect, such as request.
     */
    static Config config(String jdbc) {
        Config config = new Config();
        config.setCompanyCode("C0000000001");
        config.setDriver("org.h2.Driver");
        config.setJdbc(jdbc);
        config.setUser("sa");
        config.setPassword("");
        return config;
    }

    /** 設定から DB を開き、同梱のスキーマでテーブルを作る */
    static DataBaseConnection openDatabase() throws Exception {
        // An unnamed H2 in-memory database is private to its connection and is gone once that
        // connection closes, so no rows carry over between tests.
        DataBaseConnection dbc = new DataBaseConnection(config("jdbc:h2:mem:;MODE=MSSQLServer"));
        try (InputStream in = BatchTxlCardFailureDAOTest.class.getResourceAsStream("/TXL_CARD_FAILURE.sql");
                Statement st = dbc.getConnection().createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return dbc;
    }

    /** 呼び出し側と同じく、ログの IoWriter と Snap を渡して作る */
    static BatchTxlCardFailureDAO dao(DataBaseConnection dbc, File logs) {
        // The server name A010 gives the log file A010.log that the failure test reads, and the
        // dump file is named after PROGNAME.
        return new BatchTxlCardFailureDAO(dbc, new IoWriter(logs.getPath(), "A010"),
                new Snap(logs.getPath() + File.separator + BatchTxlCardFailureDAO.PROGNAME));
    }

    static Message request(String tx) {
        return MessageBuilder.buildSales(config(null), false, "12", "3", tx,
                new GiftCard("123456789012345678901234567890123456789", null, 1500));
    }

    /** id の行の state, centerStatus, tx */
    static String[] row(DataBaseConnection dbc, int id) throws SQLException {
        try (PreparedStatement ps = dbc.getConnection().prepareStatement(
                "select state, centerStatus, tx from TXL_CARD_FAILURE where id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Gives null when no row has that id, which CenterAccessTest uses to show that
                // nothing was stored.
                return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        dbc = openDatabase();
        dao = dao(dbc, folder.getRoot());
    }

    @After
    public void tearDown() {
        dbc.close();
    }

    void setAge(int id, long hours) throws SQLException {
        try (PreparedStatement ps = dbc.getConnection().prepareStatement(
                "update TXL_CARD_FAILURE set createTime=? where id=?")) {
            // Backdates the row by whole hours: for 6 hours, createTime becomes now minus
            // 21,600,000 ms.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - hours * 60 * 60 * 1000));
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    @Test
    public void storeRequestKeepsTheRecordUnconfirmed() throws Exception {
        Message request = request("1");
        dao.storeRequest(request);
        // A newly stored row has state "0", no center status, and the full message text in tx.
        assertEquals(Arrays.asList("0", null, request.getMessage()), Arrays.asList(row(dbc, 1)));
    }

    @Test
    public void readUnsentGivesTheOldestWithinTheTimeoutAndExpiresOlderOnes() throws Exception {
        Message[] requests = { request("1"), request("2"), request("3") };
        for (Message request : requests) {
            dao.storeRequest(request);
        }
        // With ages of 1, 6 and 2 hours, readUnsent returns id 3, the oldest row inside the
        // timeout. It marks the 6-hour row 2 expired and leaves row 1 at "0", so the timeout lies
        // between 2 and 6 hours.
        setAge(1, 1);
        setAge(2, 6);
        setAge(3, 2);
        Message msg = new Message();
        assertEquals(3, dao.readUnsent(msg));
        assertEquals(requests[2].getMessage(), msg.getMessage());
        assertEquals("2", row(dbc, 2)[0]);
        assertEquals("0", row(dbc, 1)[0]);

        // Once the two remaining rows are set to status 2, nothing is left to read and the result
        // is -1.
        dao.updateStore(3, 2, null);
        dao.updateStore(1, 2, null);
        assertEquals(-1, dao.readUnsent(new Message()));
    }

    @Test
    public void updateStoreKeepsTheCenterCodesOnlyWhenRevoked() throws Exception {
        dao.storeRequest(request("1"));
        dao.storeRequest(request("2"));
        byte[] received = request("1").getMessage().getBytes();
        // Writes "00012345" at offset 304, where MessageTest places the 3-character ErrorCode
        // followed by the 5-character SubErrorCode.
        System.arraycopy("00012345".getBytes(), 0, received, 304, 8);
        dao.updateStore(1, 1, new Message(received));
        dao.updateStore(2, 2, new Message(received));
        // Status 1 keeps both codes together as centerStatus. Status 2 with the same response
        // leaves it null.
        assertEquals(Arrays.asList("1", "00012345"), Arrays.asList(row(dbc, 1)).subList(0, 2));
        assertEquals(Arrays.asList("2", null), Arrays.asList(row(dbc, 2)).subList(0, 2));
    }

    @Test
    public void aFailedStoreIsLoggedAndThrown() throws Exception {
        try (Statement st = dbc.getConnection().createStatement()) {
            // Without the table the insert fails, so storeRequest must log code E1 and write a
            // dump before rethrowing the SQLException.
            st.execute("drop table TXL_CARD_FAILURE");
        }
        try {
            dao.storeRequest(request("1"));
            fail();
        } catch (SQLException e) {
            // expected
        }
        String log = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("A010.log")));
        assertTrue(log, log.contains("CARDFDAO E1"));
        assertTrue(new File(folder.getRoot(), "CARDFDAO").length() > 0);
    }

    @Test
    public void anUnreachableDatabaseEndsInTheSQLExceptionAfterTheRetries() {
        long start = System.currentTimeMillis();
        try {
            // No driver accepts this URL. The check only requires at least three reconnection
            // intervals to pass before the SQLException reaches the caller.
            new DataBaseConnection(config("jdbc:none:nowhere"));
            fail();
        } catch (SQLException e) {
            assertTrue(System.currentTimeMillis() - start >= 3 * DataBaseConnection.DATABASE_RECONNECTION_INTERVAL);
        }
    }
}
