/*
 * Exchanges fixed-length messages with the center over one TCP socket that is kept open between
 * calls. send drops the socket when it is unconnected or idle beyond nonActivityTimeout,
 * reconnects with the configured retries, sets the response timeout, then calls internalSend and
 * internalReceive. Either of those closes the socket on an I/O error so that the next call
 * reconnects. A failed exchange returns null instead of throwing. On the public send path the
 * request is then stored through ITxlCardFailureDAO for later revocation, while cancel flags the
 * request as a revocation, never stores it and swallows ConnectionException. The socket state is
 * mutable and unsynchronized.
 */
package ncr.res.giftcard.toppan.dao;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;

/**
 * センターとの送受信を行うクラス
 */
public class CenterAccess implements Closeable {
    static final String PROGNAME = "CARDCNTR";
    Config config;
    IoWriter iow;
    Snap snap;
    InetSocketAddress address;
    Socket socket;
    /**
     * Epoch milliseconds of the last complete response. It starts at 0 and only internalReceive
     * updates it, so idleness is measured from the last response, not from when the socket
     * connected.
     */
    long lastActivity;
    ITxlCardFailureDAO dao;

    /**
     * Unchecked, and an inner class, so each instance belongs to a CenterAccess. It is thrown only
     * when no connection could be made.
     */
    public class ConnectionException extends RuntimeException {
        public ConnectionException(String msg, Throwable t) {
            super(msg, t);
        }
        public ConnectionException(String msg) {
            super(msg);
        }
    }

    /**
     * コンストラクタ
     * @param config : Config
     * @param dao : ITxlCardFailureDAO
     */
    public CenterAccess(Config config, ITxlCardFailureDAO dao) {
        this.config = config;
        this.iow = new IoWriter(this.config.getIowpath(), this.config.getMyServer());
        // Snap output goes to snappath followed by a separator and PROGNAME.
        this.snap = new Snap(this.config.getSnappath() + File.separator + PROGNAME);
        // The address is built once here and reused for every reconnect.
        this.address = new InetSocketAddress(this.config.getServerAddress(), this.config.getServerPort());
        this.dao = dao;
    }

    /**
     * リクエストをセンターに投げる
     * @param request : 送電文
     * @return 受信したレスポンス電文
     */
    public Message send(Message request) throws ConnectionException {
        // The public path is recoverable, so a request whose exchange fails is stored for later
        // revocation.
        return send(request, true);
    }

    /**
     * センターとのソケットを閉じる
     */
    @Override
    public void close() {
        // Safe to call repeatedly; resetting socket to null is what makes send reconnect.
        if ( socket != null ) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
            socket = null;
        }
    }

    /**
     * 取消電文用(送受信失敗時もデータベースに保存しない)
     * @param request : 送電文
     * @return 受信したレスポンス電文(送受信失敗時null)
     */
    public Message cancel(Message request) {
        try {
            // The revocation flag is set on the caller's object and stays set after the call.
            request.setRevocation(true);
            return send(request, false);
        } catch (ConnectionException e) {
            // ignore
        }
        // Null covers both a connection failure and a failed exchange, so the caller cannot tell
        // them apart.
        return null;
    }

    Message send(Message request, boolean recoverable) throws ConnectionException {
        // Example: with nonActivityTimeout 60000 and the last response at t=0, a call at t=60001
        // closes the socket and reconnects.
        if ( socket != null &&
                (lastActivity + config.getNonActivityTimeout() < System.currentTimeMillis() ||
                 !socket.isConnected()) ) {
            close();
        }
        if ( socket == null ) {
            Exception lastException = null;
            socket = new Socket();
            // A value of 0 means retry forever, so the loop can only end by a successful connect
            // or an interrupt.
            boolean eternalRetry = (config.getConnectionRetryOver() == 0);
            // With connectionRetryOver 3, up to three attempts are made. Each failure, including
            // the last, is followed by a sleep of connectionRetryInterval (180000 ms by default).
            for ( int i = 0 ; eternalRetry || i < config.getConnectionRetryOver() ; ++i ) {
                try {
                    socket.connect(address, config.getConnectionTimeout());
                    break;
                } catch (IOException e) {
                    lastException = e;
                    // 接続に失敗したソケットは再利用できないので作り直す
                    socket = new Socket();
                    try {
                        Thread.sleep(config.getConnectionRetryInterval());
                    } catch (InterruptedException x) {
                        // 割り込まれたら再試行をやめる
                        Thread.currentThread().interrupt();
                        // The restored interrupt flag lets the caller see it. socket is the fresh
                        // unconnected one here, so the check below reports failure.
                        break;
                    } catch (Exception x) {
                        // ignore
                    }
                }
            }
            // lastException is null only when no attempt ran, as with a negative
            // connectionRetryOver. That case throws without a cause and without logging.
            if (!socket.isConnected()) {
                socket = null;
                String errmsg = "can't connect to:"+address.toString();
                if ( lastException != null ) {
                    logException(errmsg, lastException);
                    throw new ConnectionException(errmsg, lastException);
                }
                throw new ConnectionException(errmsg);
            }
        }
        try {
            // Applied on every call, so a reused socket picks up the current value. A failure is
            // only logged and the exchange still proceeds.
            socket.setSoTimeout(config.getResponseTimeout());
        } catch (SocketException e) {
            logException("response timeout setup failed:"+config.getResponseTimeout(), e);
        }
        if ( internalSend(request) ) {
            Message response = internalReceive(request);
            if (response != null) {
                return response;
            }
        }

        /* 途中の失敗ではExceptionを投げずにnullを返す。
         * recoverableの場合は後で取消処理するため電文を保存する */
        if ( recoverable ) {
            try {
                dao.storeRequest(request);
            } catch (SQLException e) {
                // ignore
            }
        }
        return null;
    }

    boolean internalSend(Message request) {
        try {
            request.write(socket.getOutputStream());
        } catch (IOException e) {
            // ソケットを閉じ、次回送信時に再接続する
            logException("failed to send:"+address.toString(), request, e);
            close();
            return false;
        }
        return true;
    }

    Message internalReceive(Message request) {
        try {
            // The response has a fixed length and is read until this buffer is full; an end of
            // stream before that is a failed receive.
            byte[] buff = new byte[Message.HEADER_LENGTH + Message.DATA_LENGTH]; // 受信電文長
            // readFully blocks until the buffer is full or SO_TIMEOUT expires. A timeout raises an
            // IOException, so it is handled like any other receive failure.
            new DataInputStream(socket.getInputStream()).readFully(buff);
            // Updated only after a full response, so a failed receive never extends the idle
            // window.
            lastActivity = System.currentTimeMillis();
            return new Message(buff);
        } catch (IOException e) {
            // 受信失敗時はソケットを閉じる
            logException("failed to recv:"+address.toString(), request, e);
            close();
        }
        return null;
    }

    void logException(String msg, Exception e) {
        iow.write(' ', PROGNAME, "E0", msg,
            snap.write("exception", e));
    }

    void logException(String msg, Message m, Exception e) {
        iow.write(' ', PROGNAME, "E1", msg,
            m.snap(snap),
            snap.write("exception", e));
    }
}
