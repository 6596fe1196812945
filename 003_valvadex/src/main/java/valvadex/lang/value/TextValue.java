/*
 * Holds one string as a Value of type TEXT, whose body on the stream is the text writeText puts
 * out and readText reads back.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A string. A null string is written as an empty one.
 */
public class TextValue implements Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.TEXT;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeText(value);
	}

	/**
	 * Overwrites value and returns this same instance rather than a new one.
	 */
	public Value read(DataInputX in) throws IOException {
		value = in.readText();
		return this;
	}

	@Override
	public String toString() {
		return value;
	}
}
