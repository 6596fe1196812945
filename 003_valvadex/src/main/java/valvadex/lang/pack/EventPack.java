package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

/**
 * An alert: a title, a level (10 warning, 20 error), a message and attributes.
 */
public class EventPack extends AbstractPack {
	public String title;
	public byte level;
	public String message;
	public MapValue attr = new MapValue();

	/** An alert happens when it is made: its senders set no time of their own. */
	public EventPack() {
		time = DateUtil.currentTime();
	}

	public int getPackType() {
		return PackEnum.EVENT;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		// Field order must match read() exactly. The stream carries no field names, so swapping
		// two writes corrupts every field after them.
		out.writeText(title);
		out.writeByte(level);
		out.writeText(message);
		attr.write(out);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		title = in.readText();
		level = in.readByte();
		message = in.readText();
		// A fresh map, so a pack that is read twice keeps no attributes from its earlier read.
		attr = new MapValue();
		attr.read(in);
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " title=" + title + " level=" + level + " message=" + message + " attr=" + attr;
	}
}
