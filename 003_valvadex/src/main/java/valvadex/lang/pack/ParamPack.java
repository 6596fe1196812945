package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * Named parameters: the boot information, the component versions, and the control requests of the
 * collection server with their replies. For a request, id names the command and requestId is the
 * server's correlation key, which the reply keeps.
 */
public class ParamPack extends AbstractPack {
	public int id;
	public long requestId;
	public boolean response;
	/**
	 * The parameters are reached only through the methods below, which all go to whichever map is
	 * current.
	 */
	private MapValue map = new MapValue();

	public int getPackType() {
		return PackEnum.PARAM;
	}

	/**
	 * This pack as the reply to its request: the same id, requestId and parameters, with the
	 * results the command put, marked as a response.
	 */
	public ParamPack response() {
		// Changes this pack in place rather than copying it, so the request and the reply are the
		// same object.
		this.response = true;
		return this;
	}

	/**
	 * Keeps the given map itself, not a copy. Later put calls change the caller's map too.
	 */
	public void setMapValue(MapValue map) {
		this.map = map;
	}

	public void put(String key, Value value) {
		map.put(key, value);
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	public void put(String key, long value) {
		map.put(key, value);
	}

	public Value get(String key) {
		return map.get(key);
	}

	public Value remove(String key) {
		return map.remove(key);
	}

	public String getText(String key) {
		return map.getText(key);
	}

	public long getLong(String key) {
		return map.getLong(key);
	}

	/**
	 * Narrows the long, keeping only the low 32 bits. For example 4294967297 becomes 1.
	 */
	public int getInt(String key) {
		return (int) map.getLong(key);
	}

	public boolean getBoolean(String key) {
		return map.getBoolean(key);
	}

	public ListValue getList(String key) {
		return map.getList(key);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(id);
		out.writeLong(requestId);
		out.writeBoolean(response);
		map.write(out);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		id = in.readInt();
		requestId = in.readLong();
		response = in.readBoolean();
		// A fresh map, so parameters from an earlier read do not mix with this one.
		map = new MapValue();
		map.read(in);
		return this;
	}

	/**
	 * One parameter per line, for the log.
	 */
	public String toFormatString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ParamPack id=").append(id);
		// Keys come in the map's own enumeration order, not in the order they were put.
		StringEnumer en = map.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			sb.append("\n\t").append(key).append(" = ").append(map.get(key));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return super.toString() + " id=" + id + " requestId=" + requestId + (response ? " response " : " ") + map;
	}
}
