/*
 * Builds and reads one fixed-width message of 368 bytes: a 16-byte header followed by 352 bytes of
 * data, all held in a single byte array. Field positions come from the FieldDef tables, and the
 * IX_ constants pick entries from those tables. The tables' offsets count from the start of the
 * whole array, not from the start of each part. Header and Data are views over that same array, so
 * each setter writes straight into the bytes that write() sends and snap() records. The
 * no-argument constructor prepares a request with default bytes, and the array constructor wraps
 * received bytes as they are.
 */
package ncr.res.giftcard.toppan.model;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import ncr.realgate.util.Snap;

public class Message {

	// Commands
	public static final String ACTIVIATE = "2001";
	public static final String DEPOSIT = "2002";
	public static final String DISPENSE = "2003";
	public static final String INQUIRY = "2004";
	public static final String CANCELLATION = "2005";
	public static final String RESERVERD1 = "2011";
	public static final String RESERVERD2 = "2012";
	public static final String RESERVERD3 = "2013";
	public static final String RESERVERD4 = "9001";
	public static final String RESERVERD5 = "9002";

	// Constants
	public static final int HEADER_LENGTH = 16;
	/**
	 * Header plus data gives 368 bytes per message, and the request constructor writes 352 into
	 * the header's three-byte Length field.
	 */
	public static final int DATA_LENGTH = 352;

	/**
	 * Describes one fixed-width field by its absolute position in the message array. The copy
	 * methods write into that array, and toString reads back exactly length bytes.
	 */
	static class FieldDef {
		final String name;
		final int offset;
		final int length;

		FieldDef(String name, int offset, int length) {
			this.name = name;
			this.offset = offset;
			this.length = length;
		}

		void copy(String text, byte[] buffer) {
			// Text is left-aligned and padded with spaces, so "ABC" in an 11-byte field becomes
			// ABC followed by eight spaces.
			Message.copyAscii(text, buffer, offset, length);
		}

		void copy(long digits, byte[] buffer) {
			// Calls copy(String) virtually, so a NumberFieldDef gets zero padding while a plain
			// FieldDef, such as the header Length, gets space padding.
			copy(String.valueOf(digits), buffer);
		}

		void copy(char symbol, byte[] buffer) {
			// Writes one byte at the field start whatever the length, for one-byte flags.
			buffer[offset] = (byte)symbol;
		}

		void fill(char symbol, byte[] buffer) {
			Arrays.fill(buffer, offset, offset + length, (byte)symbol);
		}

		String toString(byte[] buffer) {
			// Decodes the raw bytes with the platform default charset and keeps any padding.
			return new String(buffer, offset, length);
		}

		char startChar(byte[] buffer) {
			// Masking gives 0 to 255, so a byte above 127 reads as its unsigned character rather
			// than a negative one.
			return (char)(buffer[offset] & 0x000000ff);
		}
	}

	/**
	 * Numeric fields are right-aligned with leading zeros instead of trailing spaces.
	 */
	static class NumberFieldDef extends FieldDef {
		NumberFieldDef(String name, int offset, int length) {
			super(name, offset, length);
		}

		@Override
		void copy(String digits, byte[] buffer) {
			Message.copyNumber(digits, buffer, offset, length);
		}
	}


	// Header part field definitions
	static final FieldDef[] HEADER_FIELD_DEFS = {
		new FieldDef("Code", 0, 4),
		new FieldDef("Type", 4, 1),
		new FieldDef("Revocation", 5, 1),
		new FieldDef("Test", 6, 1),
		new FieldDef("Length", 7, 3),
		new FieldDef("Crypt", 10, 1),
	};

	// Common data part field definitions
	static final FieldDef[] DATA_FIELD_DEFS = {
		new FieldDef("CompanyCode", 19, 11),
		new FieldDef("TerminalCode", 30, 30),
		new FieldDef("StoreCode", 60, 16),
		new FieldDef("SlipNumber", 76, 20),
		new FieldDef("Date", 96, 8),
		new FieldDef("Time", 104, 6),
		new FieldDef("CardType", 110, 1),
		new FieldDef("Track", 112, 80),
		new FieldDef("PIN", 192, 16),
		new NumberFieldDef("MdCode", 208, 7),
		new NumberFieldDef("Amount", 215, 8),
		new FieldDef("UserData", 223, 32),
		new FieldDef("OriginalSlipNumber", 255, 20),
		new FieldDef("CancelType", 275, 1),
		new FieldDef("CampaignFlag", 276, 1),
		new FieldDef("ErrorCode", 304, 3),
		new FieldDef("SubErrorCode", 307, 5),
		new FieldDef("AuthNumber", 312, 7),
		new NumberFieldDef("PriorAmount", 319, 8),
		new NumberFieldDef("CurrentAmount", 327, 8),
		new FieldDef("CardStatus", 335, 4),
		new FieldDef("Expiration", 339, 8),
		new NumberFieldDef("CampaignAmount", 347, 7),
	};

	// Header part index
	static final int IX_CODE                = 0;
	static final int IX_TYPE                = 1;
	static final int IX_REVOCATION          = 2;
	static final int IX_TEST                = 3;
	static final int IX_LENGTH              = 4;
	static final int IX_CRYPT               = 5;

	// Data part index
	static final int IX_COMPANYCODE         = 0;
	static final int IX_TERMINALCODE        = 1;
	static final int IX_STORECODE           = 2;
	static final int IX_SLIPNUMBER          = 3;
	static final int IX_DATE                = 4;
	static final int IX_TIME                = 5;
	static final int IX_CARDTYPE            = 6;
	static final int IX_TRACK               = 7;
	static final int IX_PIN                 = 8;
	static final int IX_MDCODE              = 9;
	static final int IX_AMOUNT              = 10;
	static final int IX_USERDATA            = 11;
	static final int IX_ORIGINALSLIPNUMBER  = 12;
	static final int IX_CANCELTYPE          = 13;
	static final int IX_CAMPAIGNFLAG        = 14;
	static final int IX_ERRORCODE           = 15;
	static final int IX_SUBERRORCODE        = 16;
	static final int IX_AUTHNUMBER          = 17;
	static final int IX_PRIORAMOUNT         = 18;
	static final int IX_CURRENTAMOUNT       = 19;
	static final int IX_CARDSTATUS          = 20;
	static final int IX_EXPIRATION          = 21;
	static final int IX_CAMPAIGNAMOUNT      = 22;


	/**
	 * True for a message built here to send and false for one wrapped from received bytes. Only
	 * snap() reads it, to label the dump.
	 */
	boolean request;
	/**
	 * The whole message; headerPart and dataPart keep references to this same array.
	 */
	byte[] data;
	Header headerPart;
	Data dataPart;


	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------
	public Message() {
		// Each table must stay in step with the IX_ constants above. These checks run only with
		// assertions enabled.
		assert(HEADER_FIELD_DEFS.length == 6);
		assert(DATA_FIELD_DEFS.length == 23);

		data = new byte[HEADER_LENGTH + DATA_LENGTH];
		// Every byte starts as '0', so a field never set is sent as zeros unless the header
		// constructor or setupBuffer overwrites it with spaces.
		Arrays.fill(data, (byte)'0');
		// Passing DATA_LENGTH picks the header constructor that writes Length, Crypt and the
		// trailing blanks.
		headerPart = new Header(data, 0, DATA_LENGTH);
		// The data part starts after the header, and true makes it fill in the date, the time and
		// the blank fields.
		dataPart = new Data(data, HEADER_LENGTH, true);
		request = true;
	}

	public Message(byte[] received) {
		assert(received.length >= HEADER_LENGTH + DATA_LENGTH);
		// Keeps the caller's array itself and writes no defaults, so the getters read the bytes
		// exactly as received and later setters change that array.
		data = received;
		headerPart = new Header(data, 0);
		dataPart = new Data(data, HEADER_LENGTH, false);
		request = false;
	}

	//-------------------------------------------------------------------------
	// Write the message to stream with flush()ing.
	//-------------------------------------------------------------------------
	public void write(OutputStream os)
	throws IOException {
		os.write(data);
		os.flush();
	}

	// Write snap info to snapfile
	public Snap.SnapInfo snap(Snap snap) {
		// Dumps the whole array under "request" or "response", chosen by which constructor built
		// this message.
		return snap.write(request ? "request" : "response", data, 0, data.length);
	}


	/**
	 * Header field accessors that write into the shared message array at the HEADER_FIELD_DEFS
	 * positions.
	 */
	public static class Header {
		int offset;
		byte[] buffer;

		Header(byte[] buffer, int offset) {
			this.offset = offset;
			this.buffer = buffer;
		}

		Header(byte[] buffer, int offset, int dataLength) {
			this(buffer, offset);
			// The length is written as text, so 352 becomes "352" and fills all three bytes.
			HEADER_FIELD_DEFS[IX_LENGTH].copy(dataLength, buffer);
			HEADER_FIELD_DEFS[IX_CRYPT].copy('0', buffer);
			// Bytes 11 to 15 follow the Crypt field and are set to spaces instead of keeping the
			// '0' fill.
			Arrays.fill(buffer, offset + 11, offset + HEADER_LENGTH, (byte)' ');
		}

		void setCode(String code) {
			HEADER_FIELD_DEFS[IX_CODE].copy(code, buffer);
		}

		void setType(boolean type) {
			// True maps to '0' and false to '1', the reverse of the other header flags.
			HEADER_FIELD_DEFS[IX_TYPE].copy(type ? '0' : '1', buffer);
		}

		void setRevocation(boolean revocation) {
			HEADER_FIELD_DEFS[IX_REVOCATION].copy(revocation ? '1' : '0', buffer);
		}

		boolean isRevocation() {
			return HEADER_FIELD_DEFS[IX_REVOCATION].startChar(buffer) == '1';
		}

		void setTest(boolean enabled) {
			HEADER_FIELD_DEFS[IX_TEST].copy(enabled ? '1' : '0', buffer);
		}
	}


	public static class Data {
		int offset;
		byte[] buffer;

		Data(byte[] buffer, int offset, boolean request) {
			this.offset = offset;
			this.buffer = buffer;
			// Only requests get default bytes; a received buffer is left untouched.
			if (request) setupBuffer();
		}

		/**
		 * Initialize buffer for request
		 */
		void setupBuffer()
		{
			// Bytes 16 to 18 lie between the header and CompanyCode, which starts at 19, and
			// become spaces.
			for (int i = 0 ; i < 3 ; i++)
				buffer[offset + i] = (byte)' ';
			// One Date instance feeds both patterns, so the date and time fields describe the same
			// moment even across midnight.
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			DATA_FIELD_DEFS[IX_DATE].copy(df.format(date), buffer);
			df.applyPattern("HHmmss");
			DATA_FIELD_DEFS[IX_TIME].copy(df.format(date), buffer);
			// Offset 95 is absolute byte 111, the gap between CardType at 110 and Track at 112,
			// and it becomes a space.
			buffer[offset + 95] = (byte)' ';
			DATA_FIELD_DEFS[IX_MDCODE].fill(' ', buffer);
			DATA_FIELD_DEFS[IX_USERDATA].fill(' ', buffer);
			DATA_FIELD_DEFS[IX_ORIGINALSLIPNUMBER].fill(' ', buffer);
			// This covers absolute bytes 277 to 303, from after CampaignFlag up to ErrorCode,
			// which become spaces. The response fields from 304 on keep their '0' fill.
			Arrays.fill(buffer, offset + 261, offset + 288, (byte)' ');
		}

		void setCompanyCode(String code) {
			DATA_FIELD_DEFS[IX_COMPANYCODE].copy(code, buffer);
		}

		void setTerminalCode(String id) {
			DATA_FIELD_DEFS[IX_TERMINALCODE].copy(id, buffer);
		}

		String getTerminalCode() {
			return DATA_FIELD_DEFS[IX_TERMINALCODE].toString(buffer);
		}

		void setStoreCode(String id) {
			DATA_FIELD_DEFS[IX_STORECODE].copy(id, buffer);
		}

		void setSlipNumber(String number) {
			DATA_FIELD_DEFS[IX_SLIPNUMBER].copy(number, buffer);
		}

		void setCardType(boolean jis1) {
			// Writes '1' for the jis1 track form and '2' for jis2.
			DATA_FIELD_DEFS[IX_CARDTYPE].copy((jis1 ? '1' : '2'), buffer);
		}

		void setJis1(String jis1) {
			// The 39 characters go into the 80-byte Track field with the rest filled by spaces,
			// and the card type is set to '1' to match.
			assert(jis1.length() == 39);
			setCardType(true);
			DATA_FIELD_DEFS[IX_TRACK].copy(jis1, buffer);
		}

		void setJis2(String jis2) {
			// The 71 characters go into the same Track field with space padding, and the card type
			// is set to '2'.
			assert(jis2.length() == 71);
			setCardType(false);
			DATA_FIELD_DEFS[IX_TRACK].copy(jis2, buffer);
		}

		void setPin(String pin) {
			DATA_FIELD_DEFS[IX_PIN].copy(pin, buffer);
		}

		void setMdCode(String code) {
			DATA_FIELD_DEFS[IX_MDCODE].copy(code, buffer);
		}

		void setAmount(long amount) {
			// Amount is a numeric field, so 1500 is written as "00001500" in its eight bytes.
			DATA_FIELD_DEFS[IX_AMOUNT].copy(amount, buffer);
		}

		void setUserData(String userdata) {
			DATA_FIELD_DEFS[IX_USERDATA].copy(userdata, buffer);
		}

		void setOriginalSlipNumber(String txId) {
			DATA_FIELD_DEFS[IX_ORIGINALSLIPNUMBER].copy(txId, buffer);
		}

		void setCancelType(boolean cancel) {
			DATA_FIELD_DEFS[IX_CANCELTYPE].copy((cancel ? '1' : '0'), buffer);
		}

		void setCampaignFlag(boolean denied) {
			// Denied writes '1'; otherwise a space is written, not '0'.
			DATA_FIELD_DEFS[IX_CAMPAIGNFLAG].copy((denied ? '1' : ' '), buffer);
		}

		/**
		 * Response getters return the raw fixed-width text, with any padding left in place and
		 * nothing parsed.
		 */
		String getErrorCode() {
			return DATA_FIELD_DEFS[IX_ERRORCODE].toString(buffer);
		}

		String getSubErrorCode() {
			return DATA_FIELD_DEFS[IX_SUBERRORCODE].toString(buffer);
		}

		String getAuthNumber() {
			return DATA_FIELD_DEFS[IX_AUTHNUMBER].toString(buffer);
		}

		String getPriorAmount() {
			// The value comes back as digits text such as "00001500", not as a number.
			return DATA_FIELD_DEFS[IX_PRIORAMOUNT].toString(buffer);
		}

		String getCurrentAmount() {
			return DATA_FIELD_DEFS[IX_CURRENTAMOUNT].toString(buffer);
		}

		String getCardStatus() {
			return DATA_FIELD_DEFS[IX_CARDSTATUS].toString(buffer);
		}

		String getExpiration() {
			return DATA_FIELD_DEFS[IX_EXPIRATION].toString(buffer);
		}

		String getCampaignAmount() {
			return DATA_FIELD_DEFS[IX_CAMPAIGNAMOUNT].toString(buffer);
		}
	}


	//-------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------
	public void setCode(String code) {
		headerPart.setCode(code);
	}

	public void setType(boolean type) {
		headerPart.setType(type);
	}

	public void setRevocation(boolean revocation) {
		headerPart.setRevocation(revocation);
	}

	public boolean isRevocation() {
		return headerPart.isRevocation();
	}

	public void setTest(boolean enabled) {
		headerPart.setTest(enabled);
	}

	public String getErrorCode() {
		return dataPart.getErrorCode();
	}

	public String getSubErrorCode() {
		return dataPart.getSubErrorCode();
	}

	public String getAuthNumber() {
		return dataPart.getAuthNumber();
	}

	public String getPriorAmount() {
		return dataPart.getPriorAmount();
	}

	public String getCurrentAmount() {
		return dataPart.getCurrentAmount();
	}

	public String getCardStatus() {
		return dataPart.getCardStatus();
	}

	public String getExpiration() {
		return dataPart.getExpiration();
	}

	public String getCampaignAmount() {
		return dataPart.getCampaignAmount();
	}

	public String getTerminalCode() {
		return dataPart.getTerminalCode();
	}

	public String getMessage() {
		// Decodes all 368 bytes with the platform default charset.
		return new String(data);
	}

	public void setMessage(String msg) {
		assert(msg.length() == data.length);
		// The assert counts characters, but the copy takes data.length bytes of the encoded
		// string, so each character must encode to one byte.
		System.arraycopy(msg.getBytes(), 0, data, 0, data.length);
	}

	//-------------------------------------------------------------------------
	// Utilities
	//-------------------------------------------------------------------------
	static void copyAscii(String text, byte[] buffer, int offset, int length) {
		// Copies text.length() bytes, so text must be single-byte characters and no longer than
		// length. The loop then pads the rest of the field with spaces.
		System.arraycopy(text.getBytes(), 0, buffer, offset, text.length());
		for (int i = text.length() ; i < length ; i++)
			buffer[offset + i] = (byte)' ';
	}

	static void copyNumber(long digits, byte[] buffer, int offset, int length) {
		copyNumber(String.valueOf(digits), buffer, offset, length);
	}

	/**
	 * Left-pads with zeros to length and then copies exactly length bytes. For example, "42" into
	 * 7 bytes gives "0000042", and a longer string keeps only its first length characters.
	 */
	static void copyNumber(String digits, byte[] buffer, int offset, int length) {
		StringBuilder sb = new StringBuilder(digits);
		while (sb.length() < length)
			sb.insert(0, '0');
		System.arraycopy(sb.toString().getBytes(), 0, buffer, offset, length);
	}

	StringBuilder add(StringBuilder sb, FieldDef fd) {
		// Appends "name":"value" for one field, taking the value from the raw bytes at its offset.
		return sb.append('"').append(fd.name).append("\":\"").append(new String(data, fd.offset, fd.length)).append("\"");
	}

	/**
	 * for Test/Debug
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{\"header\":{");
		for (int i=0 ; i < HEADER_FIELD_DEFS.length ; i++)
			add(sb, HEADER_FIELD_DEFS[i]).append(',');
		// Drops the comma left after the last header field; the table has six entries, so there is
		// always one to drop.
		sb.setLength(sb.length() - 1);
		sb.append("},\"data\":{");
		for (int i=0 ; i < DATA_FIELD_DEFS.length ; i++)
			add(sb, DATA_FIELD_DEFS[i]).append(',');
		// Drops the comma left after the last data field, as for the header.
		sb.setLength(sb.length() - 1);
		sb.append("}}");
		return sb.toString();
	}
}
