/*
 * Wraps one boolean as a value tagged BOOLEAN, written with writeBoolean and read with
 * readBoolean.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue implements Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BOOLEAN;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeBoolean(value);
	}

	/**
	 * Overwrites the value in place and returns this, as the other value types do.
	 */
	public Value read(DataInputX in) throws IOException {
		value = in.readBoolean();
		return this;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
