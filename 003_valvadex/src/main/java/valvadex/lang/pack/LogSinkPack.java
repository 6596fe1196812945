package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * One record of a log sink: its category, tags, optional fields and content. For a watched file,
 * line is the file's length when the record was sent.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields;
	public String content;
	public long line;
	/** Set by a log-sink plugin to keep the record from being sent; never sent itself. */
	public boolean dropped;

	public int getPackType() {
		return PackEnum.LOGSINK;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeText(category);
		tags.write(out);
		// A flag before the optional map tells read() whether a map follows.
		out.writeBoolean(fields != null);
		if (fields != null) {
			fields.write(out);
		}
		out.writeText(content);
		out.writeLong(line);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		category = in.readText();
		// A fresh map, so tags from an earlier read do not linger.
		tags = new MapValue();
		tags.read(in);
		// When the flag is false, fields keeps its current value, which is null on a pack from
		// PackEnum.create.
		if (in.readBoolean()) {
			fields = new MapValue();
			fields.read(in);
		}
		content = in.readText();
		line = in.readLong();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " category=" + category + " tags=" + tags + " fields=" + fields + " line=" + line
				+ " content=" + content;
	}
}
