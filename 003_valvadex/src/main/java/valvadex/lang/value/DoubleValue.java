/*
 * Wraps a double, written through writeDouble and read through readDouble; a float passed in is
 * widened to double.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A floating-point number (float or double).
 */
public class DoubleValue implements Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DOUBLE;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDouble(value);
	}

	public Value read(DataInputX in) throws IOException {
		value = in.readDouble();
		return this;
	}

	@Override
	public String toString() {
		// Double.toString prints 1.5 as "1.5" and 2 as "2.0".
		return Double.toString(value);
	}
}
