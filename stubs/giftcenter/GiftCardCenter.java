/*
 * スタブ: ギフトカードセンターの代わり。368 バイトの要求電文ごとに、要求から計算した応答電文を返す。
 */
package giftcenter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import ncr.res.giftcard.toppan.model.Message;

/**
 * カードの残高をメモリに持つセンター
 *   引数: ポート(既定 13000) 新しいカードの残高(既定 10000)
 */
public class GiftCardCenter {
    static final int LENGTH = Message.HEADER_LENGTH + Message.DATA_LENGTH;
    // Message のフィールド表の位置
    static final int REVOCATION = 5;
    static final int SLIP_NUMBER = 76;
    static final int TRACK = 112;
    static final int AMOUNT = 215;
    static final int ORIGINAL_SLIP_NUMBER = 255;
    static final int ERROR_CODE = 304;

    final long startingBalance;
    final Map<String, Long> balances = new HashMap<>();
    // カードトラック + 伝票番号 → 引き落とした金額
    final Map<String, Long> taken = new HashMap<>();
    int authNumber;

    GiftCardCenter(long startingBalance) {
        this.startingBalance = startingBalance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13000;
        GiftCardCenter center = new GiftCardCenter(args.length > 1 ? Long.parseLong(args[1]) : 10000);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"))) {
            System.out.println("gift card center stand-in on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> center.serve(socket)).start();
            }
        }
    }

    /**
     * 接続が閉じるまで要求に応答する
     */
    void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] request = new byte[LENGTH];
            while (true) {
                in.readFully(request);
                socket.getOutputStream().write(answer(request));
            }
        } catch (IOException e) {
            // 切断
        }
    }

    /**
     * 要求の写しに ErrorCode から CampaignAmount までを書いた応答
     */
    synchronized byte[] answer(byte[] request) {
        String tx = new String(request, StandardCharsets.ISO_8859_1);
        String code = tx.substring(0, 4);
        String track = tx.substring(TRACK, TRACK + 80);
        long amount = Long.parseLong(tx.substring(AMOUNT, AMOUNT + 8));
        String slip = track + tx.substring(SLIP_NUMBER, SLIP_NUMBER + 20);
        long prior = balances.getOrDefault(track, startingBalance);
        long current = prior;
        String error = "000";
        if (tx.charAt(REVOCATION) == '1') {
            Long back = taken.remove(slip);
            if (back != null) {
                current += back;
            }
        } else if (code.equals(Message.DISPENSE)) {
            if (amount > prior) {
                error = "101";
            } else {
                current -= amount;
                taken.put(slip, amount);
            }
        } else if (code.equals(Message.CANCELLATION)) {
            Long original = taken.remove(track + tx.substring(ORIGINAL_SLIP_NUMBER, ORIGINAL_SLIP_NUMBER + 20));
            if (original == null) {
                error = "102";
            } else {
                current += original;
            }
        }
        balances.put(track, current);
        String fields = error + "00000" + String.format("%07d", ++authNumber)
                + String.format("%08d%08d", prior, current) + "0000"
                + LocalDate.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "0000000";
        byte[] response = request.clone();
        System.arraycopy(fields.getBytes(StandardCharsets.ISO_8859_1), 0, response, ERROR_CODE, fields.length());
        return response;
    }
}
