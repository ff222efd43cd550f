/*
 * Checks the fixed 368-character layout that MessageBuilder writes for query, sales and cancel
 * requests, and that received bytes read back through Message's getters. assertCommon holds the
 * offsets shared by all three request kinds, and each test adds its own fields.
 */
package ncr.res.giftcard.toppan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ncr.res.giftcard.toppan.model.MessageBuilder.GiftCard;

/**
 * 電文の組み立てと読み取りのテスト
 */
public class MessageTest {
    static final String JIS1 = "123456789012345678901234567890123456789";
    /**
     * JIS1 has 39 characters and JIS2 has 71.
     */
    static final String JIS2 = JIS1 + "12345678901234567890123456789012";

    static Config config() {
        Config config = new Config();
        config.setCompanyCode("C0000000001");
        return config;
    }

    static String field(Message msg, int offset, int length) {
        return msg.getMessage().substring(offset, offset + length);
    }

    static String pad(String value, int length) {
        // Pads on the right with spaces: pad("12", 4) gives "12  ".
        return String.format("%-" + length + "s", value);
    }

    /** Message のフィールド表どおりの共通部 */
    static void assertCommon(Message msg, String code, char cardType, String track) {
        assertEquals(368, msg.getMessage().length());
        assertEquals(code, field(msg, 0, 4));
        assertEquals("0", field(msg, 4, 1));
        assertEquals("1", field(msg, 6, 1));
        assertEquals("352", field(msg, 7, 3));
        assertEquals("C0000000001", field(msg, 19, 11));
        // Store "12" and workstation "3" are each zero-padded to eight digits, joined, then
        // space-padded to 30. Transaction "345" becomes "00000345" in a 20-wide field.
        assertEquals(pad("0000001200000003", 30), field(msg, 30, 30));
        assertEquals(pad("00000012", 16), field(msg, 60, 16));
        assertEquals(pad("00000345", 20), field(msg, 76, 20));
        // The card type is '1' for JIS1 and '2' when only JIS2 is given, and the chosen track
        // fills 80 characters from offset 112.
        assertEquals(String.valueOf(cardType), field(msg, 110, 1));
        assertEquals(pad(track, 80), field(msg, 112, 80));
    }

    @Test
    public void buildQueryLaysOutAnInquiry() {
        Message msg = MessageBuilder.buildQuery(config(), true, "12", "3", "345", new GiftCard(JIS1, null, 0));
        assertCommon(msg, "2004", '1', JIS1);
        assertEquals("00000000", field(msg, 215, 8));
    }

    @Test
    public void buildSalesZeroPadsTheAmount() {
        Message msg = MessageBuilder.buildSales(config(), true, "12", "3", "345", new GiftCard(JIS1, null, 1500));
        assertCommon(msg, "2003", '1', JIS1);
        // The amount is zero-padded to eight digits, so 1500 gives "00001500" and a query's 0
        // gives "00000000".
        assertEquals("00001500", field(msg, 215, 8));
    }

    @Test
    public void buildCancelCarriesTheOriginalSlip() {
        Message msg = MessageBuilder.buildCancel(config(), true, "12", "3", "345", new GiftCard(JIS1, null, 1500, "344"));
        assertCommon(msg, "2005", '1', JIS1);
        assertEquals("00001500", field(msg, 215, 8));
        // The original transaction is padded like the slip number, and offset 275 holds "1".
        assertEquals(pad("00000344", 20), field(msg, 255, 20));
        assertEquals("1", field(msg, 275, 1));
    }

    @Test
    public void aCardWithOnlyJis2IsCardType2() {
        // An empty JIS1 is passed over, so the card uses JIS2.
        Message msg = MessageBuilder.buildQuery(config(), true, "12", "3", "345", new GiftCard("", JIS2, 0));
        assertCommon(msg, "2004", '2', JIS2);
    }

    @Test
    public void aResponseReadsBackThroughTheGetters() {
        byte[] received = new byte[368];
        Arrays.fill(received, (byte)' ');
        // Fifty characters from offset 304, with field widths of 3, 5, 7, 8, 8, 4, 8 and 7, read
        // in getter order.
        String tail = "000" + "12345" + "A123456" + "00010000" + "00008000" + "0001" + "20271231" + "0000300";
        System.arraycopy(tail.getBytes(), 0, received, 304, tail.length());
        Message msg = new Message(received);
        assertEquals("000", msg.getErrorCode());
        assertEquals("12345", msg.getSubErrorCode());
        assertEquals("A123456", msg.getAuthNumber());
        assertEquals("00010000", msg.getPriorAmount());
        assertEquals("00008000", msg.getCurrentAmount());
        assertEquals("0001", msg.getCardStatus());
        assertEquals("20271231", msg.getExpiration());
        assertEquals("0000300", msg.getCampaignAmount());
        assertTrue(msg.toString().contains("\"CurrentAmount\":\"00008000\""));
    }
}
