/*
 * Wraps a byte array as a value tagged BLOB, passed through writeBlob and readBlob.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Raw bytes. A null array is written as an empty one.
 */
public class BlobValue implements Value {
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BLOB;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeBlob(value);
	}

	public Value read(DataInputX in) throws IOException {
		value = in.readBlob();
		return this;
	}

	@Override
	public String toString() {
		// Shows only the length, with null as 0: a 16-byte array prints as byte[16].
		return "byte[" + (value == null ? 0 : value.length) + "]";
	}
}
