/*
 * Wraps a long, written through writeDecimal and read through readDecimal; an int passed to the
 * constructor is widened to long.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An integral number (int or long).
 */
public class DecimalValue implements Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DECIMAL;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(value);
	}

	/**
	 * Replaces the value in place and returns this.
	 */
	public Value read(DataInputX in) throws IOException {
		value = in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
