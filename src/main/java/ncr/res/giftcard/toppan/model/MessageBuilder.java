/*
 * Builds inquiry, dispense and cancellation request messages from a Config, store, workstation and
 * transaction IDs, and card data. Each builder creates a new request Message and sets its command
 * code. It then fills the header flags, IDs and track through setupCommonPart, and adds the fields
 * specific to its command afterwards.
 */
package ncr.res.giftcard.toppan.model;

public class MessageBuilder {
	
	/**
	 * Card input: two track strings, an amount and, for a cancellation, the original transaction
	 * ID.
	 */
	public static class GiftCard {
		final String jis1;
		final String jis2;
		final long amount;
		final String originalTxId;

		public GiftCard(String jis1, String jis2, long amount) {
			this(jis1, jis2, amount, null);
		}

		public GiftCard(String jis1, String jis2, long amount, String originalTxId) {
			this.jis1 = jis1;
			this.jis2 = jis2;
			this.amount = amount;
			this.originalTxId = originalTxId;
		}
	}
	
	public static Message buildQuery(Config config,
			boolean isTest,
			String storeId,
			String workstationId,
			String transactionId,
			GiftCard card) 
	{
		Message msg = new Message();
		msg.setCode(Message.INQUIRY);
		setupCommonPart(msg, config, isTest, storeId, workstationId, transactionId, card);
		return msg;
	}
	
	public static Message buildSales(Config config,
			boolean isTest,
			String storeId,
			String workstationId,
			String transactionId,
			GiftCard card) 
	{
		assert(card.amount > 0);
		Message msg = new Message();
		msg.setCode(Message.DISPENSE);
		setupCommonPart(msg, config, isTest, storeId, workstationId, transactionId, card);
		msg.dataPart.setAmount(card.amount);
		return msg;
	}
	
	public static Message buildCancel(Config config,
			boolean isTest,
			String storeId,
			String workstationId,
			String transactionId,
			GiftCard card) 
	{
		assert(card.amount > 0);
		assert(card.originalTxId != null);
		
		Message msg = new Message();
		msg.setCode(Message.CANCELLATION);
		setupCommonPart(msg, config, isTest, storeId, workstationId, transactionId, card);
		msg.dataPart.setAmount(card.amount);
		// The cancellation points back to the original slip number, zero-padded in the same way as
		// the new slip number.
		msg.dataPart.setOriginalSlipNumber(adjust(card.originalTxId, 8));
		msg.dataPart.setCancelType(true);   // Whole cancel always.
		return msg;
	}

	/**
	 * Left-pads with zeros to at least length, and longer values pass through unchanged. For
	 * example, adjust("123", 8) gives "00000123".
	 */
	static String adjust(String value, int length) {
		if (value.length() >= length)
			return value;
		StringBuilder sb = new StringBuilder(value);
		for (int i=0 ; i < length - value.length() ; i++)
			sb.insert(0, '0');
		return sb.toString();
	}
	
	static void setupCommonPart(Message msg, Config config, boolean isTest, String storeId, String workstationId, String transactionId, GiftCard card) {
		msg.setType(true);
		msg.setTest(isTest);
		
		msg.dataPart.setCompanyCode(config.getCompanyCode());
		// The terminal code is the padded store ID followed by the padded workstation ID, so two
		// short IDs give 16 characters, space-filled to 30 bytes.
		msg.dataPart.setTerminalCode(adjust(storeId, 8) + adjust(workstationId, 8));
		msg.dataPart.setStoreCode(adjust(storeId, 8));
		msg.dataPart.setSlipNumber(adjust(transactionId, 8));
		
		// A non-null, non-empty jis1 is used; otherwise jis2 is used, and jis2 must then be
		// non-null.
		if (card.jis1 != null && card.jis1.length() > 0)
			msg.dataPart.setJis1(card.jis1);
		else
			msg.dataPart.setJis2(card.jis2);
	}
}
