/*
 * Tests CenterAccess over real TCP against Peer, a server socket on a free localhost port inside
 * the test. setUp gives each test a fresh H2 database and short settings: 3 retries 100 ms apart,
 * a 1000 ms connect timeout and a 300 ms response timeout, with logs and dumps in a temporary
 * folder. connect starts the peer, sets the port and builds the CenterAccess. tearDown closes the
 * center, then the peer, then the database.
 */
package ncr.res.giftcard.toppan.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;

/**
 * センターとの送受信のテスト(相手はテスト内のサーバーソケット)
 */
public class CenterAccessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    DataBaseConnection dbc;
    Config config;
    Peer peer;
    CenterAccess center;

    /** 電文を読み、answer なら ErrorCode と SubErrorCode を書いた写しを二回に分けて返し、hangUp なら答えずに切る相手 */
    static class Peer implements Closeable {
        final ServerSocket server;
        final boolean answer;
        /**
         * The test thread sets this while the peer thread is already running, and volatile makes
         * the change visible to that thread.
         */
        volatile boolean hangUp;
        /**
         * The peer thread fills this list and the test thread reads it, hence the synchronized
         * wrapper. It holds each 368-byte request in arrival order across all connections.
         */
        final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counts accepted connections, which shows whether CenterAccess reused its socket.
         */
        final AtomicInteger connections = new AtomicInteger();

        Peer(boolean answer) throws IOException {
            // Port 0 lets the system pick a free port, which connect reads back with getLocalPort.
            this.server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            this.answer = answer;
            Thread thread = new Thread(this::serve);
            thread.setDaemon(true);
            thread.start();
        }

        void serve() {
            while (true) {
                // Connections are served one at a time, so a second client waits in the backlog
                // until the first closes.
                try (Socket socket = server.accept()) {
                    connections.incrementAndGet();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] request = new byte[368];
                        // readFully blocks until all 368 bytes arrive. It throws EOFException when
                        // the client closes, which ends this connection and goes back to accept.
                        in.readFully(request);
                        requests.add(request);
                        if (answer) {
                            byte[] response = request.clone();
                            // Overwrites the eight characters from offset 304, so the client reads
                            // ErrorCode "123" and SubErrorCode "00042", and the first 304
                            // characters echo the request.
                            System.arraycopy("12300042".getBytes(), 0, response, 304, 8);
                            // The reply is split into 100 and 268 bytes with a 50 ms pause, so the
                            // client must join a partial read.
                            socket.getOutputStream().write(response, 0, 100);
                            Thread.sleep(50);
                            socket.getOutputStream().write(response, 100, 268);
                        } else if (hangUp) {
                            // Leaving the loop closes the socket, so the client sees end of stream
                            // instead of a reply.
                            break;
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // After close, the blocked accept throws and the thread ends. Any other
                    // failure just waits for the next connection.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        dbc = BatchTxlCardFailureDAOTest.openDatabase();
        config = BatchTxlCardFailureDAOTest.config(null);
        config.setServerAddress("localhost");
        config.setConnectionRetryOver(3);
        config.setConnectionRetryInterval(100);
        config.setConnectionTimeout(1000);
        config.setResponseTimeout(300);
        config.setIowpath(folder.getRoot().getPath());
        config.setSnappath(folder.getRoot().getPath());
    }

    @After
    public void tearDown() throws IOException {
        if (center != null) {
            center.close();
        }
        if (peer != null) {
            peer.close();
        }
        dbc.close();
    }

    void connect(boolean answer) throws IOException {
        peer = new Peer(answer);
        // The port must be set before CenterAccess is built from the config.
        config.setServerPort(peer.server.getLocalPort());
        center = new CenterAccess(config, BatchTxlCardFailureDAOTest.dao(dbc, folder.getRoot()));
    }

    @Test
    public void sendReturnsThePeersResponse() throws Exception {
        connect(true);
        Message request = BatchTxlCardFailureDAOTest.request("1");
        Message response = center.send(request);
        assertEquals(request.getMessage(), new String(peer.requests.get(0)));
        assertEquals("123", response.getErrorCode());
        assertEquals("00042", response.getSubErrorCode());
        assertEquals(request.getMessage().substring(0, 304), response.getMessage().substring(0, 304));
    }

    @Test
    public void anUnansweredSendIsStoredAndLoggedAndAnUnansweredCancelIsNot() throws Exception {
        connect(false);
        Message request = BatchTxlCardFailureDAOTest.request("1");
        long start = System.currentTimeMillis();
        assertNull(center.send(request));
        // With no reply, send returns null no sooner than the 300 ms response timeout, and the
        // request is stored as an unconfirmed row.
        assertTrue(System.currentTimeMillis() - start >= config.getResponseTimeout());
        assertEquals(Arrays.asList("0", null, request.getMessage()),
                Arrays.asList(BatchTxlCardFailureDAOTest.row(dbc, 1)));
        String log = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("A010.log")));
        assertTrue(log, log.contains("CARDCNTR E1 failed to recv:"));
        assertTrue(new File(folder.getRoot(), "CARDCNTR").length() > 0);

        // An unanswered cancel also gives null but stores no row. The peer's second request
        // carries '1' at offset 5, which the center program reads as the revocation flag.
        assertNull(center.cancel(request));
        assertNull(BatchTxlCardFailureDAOTest.row(dbc, 2));
        assertEquals('1', (char)peer.requests.get(1)[5]);
    }

    @Test
    public void aConnectionClosedWithoutAnAnswerIsAFailedReceive() throws Exception {
        connect(false);
        peer.hangUp = true;
        Message request = BatchTxlCardFailureDAOTest.request("1");
        assertNull(center.send(request));
        assertEquals(request.getMessage(), BatchTxlCardFailureDAOTest.row(dbc, 1)[2]);
    }

    @Test
    public void nothingListeningThrowsAfterTheRetries() throws Exception {
        int port;
        // A port that was just bound and released should have no listener, so each connect attempt
        // is refused.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            port = free.getLocalPort();
        }
        config.setServerPort(port);
        center = new CenterAccess(config, BatchTxlCardFailureDAOTest.dao(dbc, folder.getRoot()));
        long start = System.currentTimeMillis();
        try {
            center.send(BatchTxlCardFailureDAOTest.request("1"));
            fail();
        } catch (CenterAccess.ConnectionException e) {
            assertNotNull(e.getCause());
        }
        // Three retries 100 ms apart mean at least 300 ms pass before ConnectionException.
        assertTrue(System.currentTimeMillis() - start >= 3 * config.getConnectionRetryInterval());
    }

    @Test
    public void anIdleSocketIsReopenedOnTheNextSend() throws Exception {
        // With a 200 ms non-activity timeout, two quick sends share one connection, and after 300
        // ms idle the third send must open a second one.
        config.setNonActivityTimeout(200);
        connect(true);
        assertNotNull(center.send(BatchTxlCardFailureDAOTest.request("1")));
        assertNotNull(center.send(BatchTxlCardFailureDAOTest.request("2")));
        assertEquals(1, peer.connections.get());
        Thread.sleep(300);
        assertNotNull(center.send(BatchTxlCardFailureDAOTest.request("3")));
        assertEquals(2, peer.connections.get());
    }
}
