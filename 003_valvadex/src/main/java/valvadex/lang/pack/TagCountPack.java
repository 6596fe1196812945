/*
 * A measurement is filled through the putTag and put helpers, then written as category, tags map
 * and data map in that order. Read mirrors that order.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * Measurements of a category at one time: the tags say what was measured, data holds the values
 * by name.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue data = new MapValue();

	public int getPackType() {
		return PackEnum.TAG_COUNT;
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		tags.put(key, value);
	}

	public void put(String key, long value) {
		data.put(key, value);
	}

	/**
	 * An int argument such as put("n", 5) resolves to the long overload, since long is more
	 * specific than double. Only a double argument reaches this one, and it is stored as a
	 * DoubleValue.
	 */
	public void put(String key, double value) {
		data.put(key, new DoubleValue(value));
	}

	public void put(String key, Value value) {
		data.put(key, value);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeText(category);
		tags.write(out);
		data.write(out);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		category = in.readText();
		// Fresh maps keep entries from an earlier read or put out of the result.
		tags = new MapValue();
		tags.read(in);
		data = new MapValue();
		data.read(in);
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " category=" + category + " tags=" + tags + " data=" + data;
	}
}
