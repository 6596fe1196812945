/*
 * Writes values with DataOutputX's chained write methods and reads them back with DataInputX,
 * checking both the value and the exact byte count. Fixed-width types are checked as one sequence,
 * and blobs and texts at the lengths where the length prefix changes size. Decimals are checked at
 * the edges of each width. Several checks end with available() at 0 to show nothing was left
 * unread.
 */
package valvadex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Every primitive form DataOutputX writes reads back through DataInputX with the byte size the
 * format promises.
 */
public class DataIOTest {

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// i * 7 wraps when cast to byte, giving varied content so that a shifted or truncated
			// copy would not compare equal.
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	@Test
	public void fixedWidthValuesRoundTrip() throws IOException {
		DataOutputX out = new DataOutputX();
		out.writeBoolean(true).writeBoolean(false).writeByte(-5).writeShort(-30000).writeInt(Integer.MIN_VALUE)
				.writeLong(Long.MAX_VALUE).writeFloat(1.5f).writeDouble(-2.25);
		byte[] b = out.toByteArray();
		// Booleans and the byte take one byte each, so the total is 1+1+1+2+4+8+4+8 = 29.
		assertEquals(1 + 1 + 1 + 2 + 4 + 8 + 4 + 8, b.length);
		DataInputX in = new DataInputX(b);
		assertEquals(true, in.readBoolean());
		assertEquals(false, in.readBoolean());
		assertEquals(-5, in.readByte());
		assertEquals(-30000, in.readShort());
		assertEquals(Integer.MIN_VALUE, in.readInt());
		assertEquals(Long.MAX_VALUE, in.readLong());
		assertEquals(1.5f, in.readFloat(), 0);
		assertEquals(-2.25, in.readDouble(), 0);
		assertEquals(0, in.available());

		// 0x80000001 has the sign bit set, so the static int helpers are checked with a negative
		// value.
		assertEquals(0x80000001, DataInputX.toInt(DataOutputX.toBytes(0x80000001), 0));
		assertEquals(-7L, DataInputX.toLong(DataOutputX.toBytes(-7L), 0));
	}

	@Test
	public void blobsAndTextsUseTheLengthFormOfTheirSize() throws IOException {
		// length -> bytes of the length prefix: 1 up to 253, 1+2 up to 65535, then 1+4
		int[][] forms = { { 0, 1 }, { 253, 1 }, { 254, 3 }, { 65535, 3 }, { 65536, 5 } };
		for (int[] f : forms) {
			byte[] blob = bytes(f[0]);
			byte[] w = new DataOutputX().writeBlob(blob).toByteArray();
			// For example, 254 bytes of data take a 3-byte prefix, so 257 bytes are written.
			assertEquals("blob " + f[0], f[0] + f[1], w.length);
			assertArrayEquals(blob, new DataInputX(w).readBlob());
		}

		char[] c = new char[70000];
		Arrays.fill(c, 'x');
		String longText = new String(c);
		DataOutputX out = new DataOutputX();
		// null and "" both read back as ""; the 70000-character text needs more than 65535 bytes
		// and so takes the widest length form.
		out.writeText(null).writeText("").writeText("\uac00b").writeText(longText);
		DataInputX in = new DataInputX(out.toByteArray());
		assertEquals("", in.readText());
		assertEquals("", in.readText());
		assertEquals("\uac00b", in.readText());
		assertEquals(longText, in.readText());
		assertEquals(0, in.available());
	}

	@Test
	public void decimalsTakeTheSmallestWidth() throws IOException {
		// value -> bytes written including the width byte
		long[][] forms = { { 0, 1 }, { 127, 2 }, { -128, 2 }, { 128, 3 }, { -32768, 3 }, { 32768, 5 },
				{ Integer.MIN_VALUE, 5 }, { Integer.MAX_VALUE + 1L, 9 }, { Long.MIN_VALUE, 9 } };
		for (long[] f : forms) {
			byte[] w = new DataOutputX().writeDecimal(f[0]).toByteArray();
			assertEquals("decimal " + f[0], f[1], w.length);
			assertEquals(f[0], new DataInputX(w).readDecimal());
		}
	}
}
