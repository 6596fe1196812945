package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Values by name, in the order the names were first put.
 */
public class MapValue implements Value {
	/**
	 * Keys keep the order they were first put.
	 */
	private final StringKeyLinkedMap<Value> table = new StringKeyLinkedMap<Value>();

	/**
	 * A null value is not stored.
	 */
	public void put(String key, Value value) {
		// A null is ignored, so an existing entry under the key stays as it was.
		if (value != null) {
			table.put(key, value);
		}
	}

	public void put(String key, String value) {
		// Unlike put(String, Value), this wraps even a null string in a TextValue, so the key is
		// stored.
		table.put(key, new TextValue(value));
	}

	public void put(String key, long value) {
		table.put(key, new DecimalValue(value));
	}

	public void putAll(MapValue m) {
		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			// Copies references, not values: a ListValue put this way is shared, and a change
			// through one map shows in the other. Keys already present are overwritten.
			table.put(key, m.get(key));
		}
	}

	public Value get(String key) {
		return table.get(key);
	}

	public Value remove(String key) {
		return table.remove(key);
	}

	public int size() {
		return table.size();
	}

	public StringEnumer keys() {
		return table.keys();
	}

	/**
	 * The text of a text value, the printed form of any other value, null when absent.
	 */
	public String getText(String key) {
		Value v = table.get(key);
		return v == null ? null : v.toString();
	}

	/**
	 * The number held under the key; 0 when absent or not a number.
	 */
	public long getLong(String key) {
		Value v = table.get(key);
		if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value;
		}
		if (v instanceof DoubleValue) {
			// A double is truncated toward zero: 2.9 gives 2.
			return (long) ((DoubleValue) v).value;
		}
		return 0;
	}

	/**
	 * A boolean value, or a number other than 0; false when absent.
	 */
	public boolean getBoolean(String key) {
		Value v = table.get(key);
		if (v instanceof BooleanValue) {
			return ((BooleanValue) v).value;
		}
		if (v instanceof DecimalValue) {
			// Of the number types only DecimalValue counts; a DoubleValue 1.0 gives false.
			return ((DecimalValue) v).value != 0;
		}
		return false;
	}

	/**
	 * The list held under the key, null when absent or not a list.
	 */
	public ListValue getList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	/**
	 * Puts a new empty list under the key, replacing what was there.
	 */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		table.put(key, list);
		return list;
	}

	/**
	 * The list already under the key, or a new one put there.
	 */
	public ListValue internList(String key) {
		ListValue list = getList(key);
		return list != null ? list : newList(key);
	}

	public byte getValueType() {
		return ValueEnum.MAP;
	}

	public void write(DataOutputX out) throws IOException {
		// The size goes first as a decimal, then key and value pairs in insertion order.
		out.writeDecimal(table.size());
		StringEnumer en = table.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			out.writeText(key);
			out.writeValue(table.get(key));
		}
	}

	public Value read(DataInputX in) throws IOException {
		// read puts into the existing table, so entries already there remain and a key that is
		// read again takes the new value.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		StringEnumer en = table.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			// Length 1 means only "{" has been written, so no separator is needed before the first
			// pair.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(key).append('=').append(table.get(key));
		}
		return sb.append('}').toString();
	}
}
