/*
 * Appends big-endian data to an in-memory buffer. Each write returns this so calls can chain, and
 * toByteArray copies out everything written so far. writeValue, writePack and writeStep write the
 * type code, then hand this writer to the object, which writes its own body; the reader mirrors
 * this field for field. The static helpers turn a single int, long or pack into bytes without
 * needing an instance.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Big-endian writer for everything the agent sends. Blobs and texts carry a compact length
 * (one byte up to 253, 255 + short, 254 + int); decimals a length byte (0, 1, 2, 4, 8) and the value.
 */
public class DataOutputX {
	/**
	 * The buffer is never reset, so a second toByteArray call also returns the bytes from earlier
	 * calls.
	 */
	private final ByteArrayOutputStream bout = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bout);

	public DataOutputX writeBoolean(boolean b) throws IOException {
		out.writeBoolean(b);
		return this;
	}

	/**
	 * Only the low 8 bits are kept, which lets callers pass the markers 254 and 255 as ints.
	 */
	public DataOutputX writeByte(int b) throws IOException {
		out.writeByte(b);
		return this;
	}

	public DataOutputX writeShort(int v) throws IOException {
		out.writeShort(v);
		return this;
	}

	public DataOutputX writeInt(int v) throws IOException {
		out.writeInt(v);
		return this;
	}

	public DataOutputX writeLong(long v) throws IOException {
		out.writeLong(v);
		return this;
	}

	public DataOutputX writeFloat(float v) throws IOException {
		out.writeFloat(v);
		return this;
	}

	public DataOutputX writeDouble(double v) throws IOException {
		out.writeDouble(v);
		return this;
	}

	public DataOutputX write(byte[] b) throws IOException {
		out.write(b);
		return this;
	}

	/**
	 * Lengths 254 and 255 take the short form, because a single byte of those values would be read
	 * as a marker. A 300-byte blob starts with 255, 0x01, 0x2C, and a null or empty blob writes
	 * only 0.
	 */
	public DataOutputX writeBlob(byte[] b) throws IOException {
		int len = b == null ? 0 : b.length;
		if (len <= 253) {
			writeByte(len);
		} else if (len <= 65535) {
			writeByte(255);
			writeShort(len);
		} else {
			writeByte(254);
			writeInt(len);
		}
		if (len > 0) {
			write(b);
		}
		return this;
	}

	public DataOutputX writeText(String s) throws IOException {
		return writeBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Picks the narrowest signed width that holds v: 300 becomes 2, 0x01, 0x2C, and -5 becomes 1,
	 * 0xFB; 0 needs only the length byte.
	 */
	public DataOutputX writeDecimal(long v) throws IOException {
		if (v == 0) {
			writeByte(0);
		} else if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE) {
			writeByte(1);
			writeByte((int) v);
		} else if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE) {
			writeByte(2);
			writeShort((int) v);
		} else if (Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE) {
			writeByte(4);
			writeInt((int) v);
		} else {
			writeByte(8);
			writeLong(v);
		}
		return this;
	}

	/** The value's type code, then its body. */
	public DataOutputX writeValue(Value v) throws IOException {
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	/** The pack's type code (a short), then its body. */
	public DataOutputX writePack(Pack p) throws IOException {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	/** The step's type code, then its body. */
	public DataOutputX writeStep(Step s) throws IOException {
		writeByte(s.getStepType());
		s.write(this);
		return this;
	}

	public byte[] toByteArray() throws IOException {
		// Flushing first makes sure anything held by out has reached bout before it is copied.
		out.flush();
		return bout.toByteArray();
	}

	/**
	 * The byte order is big-endian, the same order DataInputX.toInt reads back.
	 */
	public static byte[] toBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] toBytes(long v) {
		byte[] b = new byte[8];
		// Fills from the last index while shifting unsigned, so the high byte lands at index 0,
		// matching DataInputX.toLong.
		for (int i = 7; i >= 0; i--, v >>>= 8) {
			b[i] = (byte) v;
		}
		return b;
	}

	public static byte[] toBytes(Pack p) {
		try {
			return new DataOutputX().writePack(p).toByteArray();
		} catch (IOException e) {
			// Any IOException from the pack's own write surfaces unchecked, so callers need no try
			// block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies into dest itself and returns it, not a copy; dest needs room for src.length bytes
	 * from pos.
	 */
	public static byte[] set(byte[] dest, int pos, byte[] src) {
		System.arraycopy(src, 0, dest, pos, src.length);
		return dest;
	}
}
