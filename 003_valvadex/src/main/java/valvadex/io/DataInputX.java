/*
 * Decodes big-endian data from a byte array or stream through one wrapped DataInputStream. Blobs
 * and texts read a compact length prefix first, and decimals read a length byte. readValue,
 * readPack and readStep read a type code, get an empty object from its factory, and let that
 * object read its own body from this same reader, so nested objects recurse through one instance.
 * Reads must follow the writer's order exactly, because nothing but those type codes tags the
 * data.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.step.Step;
import valvadex.lang.step.StepEnum;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Reads what {@link DataOutputX} writes.
 */
public class DataInputX {
	/**
	 * Every read advances this stream; there is no lookahead or rewind.
	 */
	private DataInputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	/**
	 * readFully blocks until len bytes have arrived and throws EOFException if the stream ends
	 * first; a len of 0 gives an empty array.
	 */
	public byte[] read(int len) throws IOException {
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	/**
	 * A first byte from 0 to 253 is the length itself; 255 means an unsigned short follows, and
	 * 254 means an int follows. The bytes 255, 0x01, 0x2C give a length of 300. A null blob was
	 * written as length 0 and comes back as an empty array, so a null text reads back as "".
	 */
	public byte[] readBlob() throws IOException {
		int len = in.readUnsignedByte();
		if (len == 255) {
			len = in.readUnsignedShort();
		} else if (len == 254) {
			len = in.readInt();
		}
		return read(len);
	}

	public String readText() throws IOException {
		return new String(readBlob(), StandardCharsets.UTF_8);
	}

	/**
	 * The length byte picks the width, and each width is sign-extended to a long, so 2, 0xFF, 0x38
	 * gives -200.
	 */
	public long readDecimal() throws IOException {
		int len = in.readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return in.readByte();
		case 2:
			return in.readShort();
		case 4:
			return in.readInt();
		case 8:
			return in.readLong();
		default:
			throw new IOException("bad decimal length " + len);
		}
	}

	public Value readValue() throws IOException {
		// The code is read as a signed byte, so codes above 127 arrive negative.
		int type = in.readByte();
		Value v = ValueEnum.create(type);
		// An unknown code has to throw, because a body carries no length that would let the reader
		// skip it.
		if (v == null) {
			throw new IOException("unknown value type " + type);
		}
		v.read(this);
		return v;
	}

	public Pack readPack() throws IOException {
		int type = in.readShort();
		Pack p = PackEnum.create(type);
		if (p == null) {
			throw new IOException("unknown pack type " + type);
		}
		p.read(this);
		return p;
	}

	public Step readStep() throws IOException {
		int type = in.readByte();
		Step s = StepEnum.create(type);
		if (s == null) {
			throw new IOException("unknown step type " + type);
		}
		s.read(this);
		return s;
	}

	public int available() throws IOException {
		return in.available();
	}

	/**
	 * The 0xff masks stop sign extension, so 0x00 0x00 0x01 0x80 gives 384; b needs four bytes
	 * from pos.
	 */
	public static int toInt(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	public static long toLong(byte[] b, int pos) {
		// The low half is masked with 0xffffffffL so that a negative low int does not fill the
		// high 32 bits with ones.
		return ((long) toInt(b, pos) << 32) | (toInt(b, pos + 4) & 0xffffffffL);
	}
}
