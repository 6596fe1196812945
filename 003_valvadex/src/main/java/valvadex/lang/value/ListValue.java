/*
 * Keeps values in insertion order. The add overloads wrap strings as TextValue and longs as
 * DecimalValue, and each returns this. write() sends the count as a decimal, then each element
 * through writeValue, and read() reverses this.
 */
package valvadex.lang.value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An ordered list of values.
 */
public class ListValue implements Value {
	private final List<Value> list = new ArrayList<Value>();

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(String s) {
		return add(new TextValue(s));
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	/**
	 * Adds each string in order; a null array throws NullPointerException.
	 */
	public ListValue add(String[] s) {
		for (int i = 0; i < s.length; i++) {
			add(s[i]);
		}
		return this;
	}

	public int size() {
		return list.size();
	}

	public Value get(int i) {
		return list.get(i);
	}

	/**
	 * The text of a text value, the printed form of any other value.
	 */
	public String getString(int i) {
		Value v = list.get(i);
		// Gives null only for a null element; an index out of range throws.
		return v == null ? null : v.toString();
	}

	public byte getValueType() {
		return ValueEnum.LIST;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			out.writeValue(list.get(i));
		}
	}

	/**
	 * Appends to what the list already holds rather than replacing it, so read() belongs on a
	 * fresh ListValue.
	 */
	public Value read(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			list.add(in.readValue());
		}
		return this;
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
