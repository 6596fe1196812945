package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntList;
import valvadex.util.LongList;

/**
 * A stat table sent as named columns of equal length (row i of every column describes the same
 * entry); id says which table it is ("dom", "login", "mt"). The 1-minute variant (its own type
 * code) covers the minute from dataStartTime to time.
 */
public class StatGeneralPack extends AbstractPack {
	/**
	 * Fixed at construction, so a pack built from a 1-minute code reports and writes that same
	 * code.
	 */
	private final short type;
	public long dataStartTime;
	public String id;
	public MapValue data = new MapValue();

	public StatGeneralPack() {
		this(PackEnum.STAT_GENERAL);
	}

	public StatGeneralPack(short type) {
		this.type = type;
	}

	public int getPackType() {
		return type;
	}

	/**
	 * Row i is matched across columns by position, so every column must be put with the same
	 * number of rows in the same order.
	 */
	public void put(String column, IntList values) {
		ListValue list = data.newList(column);
		for (int i = 0; i < values.size(); i++) {
			list.add(values.get(i));
		}
	}

	public void put(String column, LongList values) {
		ListValue list = data.newList(column);
		for (int i = 0; i < values.size(); i++) {
			list.add(values.get(i));
		}
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(dataStartTime);
		out.writeText(id);
		data.write(out);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		dataStartTime = in.readLong();
		id = in.readText();
		// A fresh map, so columns from an earlier read do not remain.
		data = new MapValue();
		data.read(in);
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " id=" + id + " dataStartTime=" + dataStartTime + " data=" + data;
	}
}
