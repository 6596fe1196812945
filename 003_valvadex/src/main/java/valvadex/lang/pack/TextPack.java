package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Texts of the agent's dictionary: the other packs carry hashes, and each text is sent once with
 * its type and hash so the server can resolve them. The type codes are below.
 */
public class TextPack extends AbstractPack {
	public static final byte SERVICE = 1;
	public static final byte METHOD = 2;
	public static final byte HTTPC_URL = 3;
	public static final byte HTTPC_HOST = 4;
	public static final byte HTTP_DOMAIN = 5;
	public static final byte REFERER = 6;
	public static final byte USERAGENT = 7;
	public static final byte DBC = 8;
	public static final byte ERROR = 9;
	public static final byte MTRACE_SPEC = 10;
	public static final byte MESSAGE = 11;
	public static final byte SQL = 12;
	/** The agent's oid and its name (oname). */
	public static final byte ONAME = 13;
	public static final byte LOGIN = 14;

	/**
	 * Records are written and read in list order; nothing removes duplicate hashes.
	 */
	public List<TextRec> records = new ArrayList<TextRec>();

	/**
	 * One dictionary entry: the hash the other packs carry, its text and its type code.
	 */
	public static class TextRec {
		public byte type;
		public int hash;
		public String text;

		public TextRec() {
		}

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}

		@Override
		public String toString() {
			return type + ":" + hash + "=" + text;
		}
	}

	public int getPackType() {
		return PackEnum.TEXT;
	}

	/**
	 * Layout is an int count, then for each record a type byte, a hash int and the text; read must
	 * mirror it.
	 */
	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			TextRec r = records.get(i);
			out.writeByte(r.type);
			out.writeInt(r.hash);
			out.writeText(r.text);
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		int n = in.readInt();
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		records = new ArrayList<TextRec>(n);
		for (int i = 0; i < n; i++) {
			// Java evaluates arguments left to right, so type, hash and text are taken in wire
			// order.
			records.add(new TextRec(in.readByte(), in.readInt(), in.readText()));
		}
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " " + records;
	}
}
