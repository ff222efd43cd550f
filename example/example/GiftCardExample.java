/*
 * Command-line driver that loads the XML settings, opens the database and builds a failure-table
 * DAO and a center connection before running one command. A first argument other than "revoke" is
 * turned into a request by build, sent with CenterAccess.send, and the reply is printed by print.
 * "revoke" instead reads one stored request back and sends it with CenterAccess.cancel. The
 * try-with-resources blocks close the center connection before the database connection its DAO
 * writes through.
 */
package example;

import java.io.File;

import javax.xml.bind.JAXB;

import ncr.realgate.util.IoWriter;
import ncr.realgate.util.Snap;
import ncr.res.giftcard.toppan.dao.BatchTxlCardFailureDAO;
import ncr.res.giftcard.toppan.dao.CenterAccess;
import ncr.res.giftcard.toppan.dao.DataBaseConnection;
import ncr.res.giftcard.toppan.model.Config;
import ncr.res.giftcard.toppan.model.Message;
import ncr.res.giftcard.toppan.model.MessageBuilder;
import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

/**
 * 呼び出し側の例
 *   query STORE WORKSTATION TX JIS1
 *   sale STORE WORKSTATION TX JIS1 AMOUNT
 *   cancel STORE WORKSTATION TX JIS1 AMOUNT ORIGINALTX
 *   revoke
 */
public class GiftCardExample {
    public static void main(String[] args) throws Exception {
        Config config = JAXB.unmarshal(new File(Config.FILENAME), Config.class);
        try (DataBaseConnection dbc = new DataBaseConnection(config)) {
            BatchTxlCardFailureDAO dao = new BatchTxlCardFailureDAO(dbc,
                    new IoWriter(config.getIowpath(), config.getMyServer()),
                    new Snap(config.getSnappath() + File.separator + "CARDFDAO"));
            try (CenterAccess center = new CenterAccess(config, dao)) {
                // With no arguments, args[0] throws ArrayIndexOutOfBoundsException.
                if (args[0].equals("revoke")) {
                    revoke(dao, center);
                } else {
                    print(center.send(build(config, args)));
                }
            }
        }
    }

    static Message build(Config config, String[] args) {
        // The arguments after the command are, in order: store, workstation, transaction, track,
        // an optional amount (0 when absent) and an optional original transaction. For example,
        // "sale 12 3 345 TRACK 1500" gives amount 1500 and no original transaction.
        GiftCard card = new GiftCard(args[4], null, args.length > 5 ? Long.parseLong(args[5]) : 0,
                args.length > 6 ? args[6] : null);
        switch (args[0]) {
        case "sale":
            return MessageBuilder.buildSales(config, false, args[1], args[2], args[3], card);
        case "cancel":
            return MessageBuilder.buildCancel(config, false, args[1], args[2], args[3], card);
        // Any other command, including "query" or a misspelling, builds an inquiry.
        default:
            return MessageBuilder.buildQuery(config, false, args[1], args[2], args[3], card);
        }
    }

    static void print(Message response) {
        // send gives null when the center did not answer, and the request has then been written to
        // the failure table.
        if (response == null) {
            System.out.println("no response: the request was stored");
            return;
        }
        System.out.println("error " + response.getErrorCode() + " sub " + response.getSubErrorCode()
                + " auth " + response.getAuthNumber() + " prior " + response.getPriorAmount()
                + " current " + response.getCurrentAmount());
    }

    /**
     * 保存した電文を一つ取り消す
     */
    static void revoke(BatchTxlCardFailureDAO dao, CenterAccess center) throws Exception {
        Message stored = new Message();
        // A negative key means no row qualified, so each run revokes at most one message.
        int id = dao.readUnsent(stored);
        if (id < 0) {
            System.out.println("nothing to revoke");
            return;
        }
        Message response = center.cancel(stored);
        if (response == null) {
            System.out.println("no response to the revocation of " + id);
            return;
        }
        // Status 1 marks the row revoked and records the center's answer; with no answer above,
        // the row is left for a later run.
        dao.updateStore(id, 1, response);
        System.out.println("revoked " + id + ": error " + response.getErrorCode() + " sub " + response.getSubErrorCode());
    }
}
