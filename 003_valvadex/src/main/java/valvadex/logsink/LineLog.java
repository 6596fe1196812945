/*
 * Holds one log entry on its way to the sender: time, category, tag and field maps, and text.
 */
package valvadex.logsink;

import valvadex.lang.value.MapValue;

public class LineLog {
	/**
	 * SenderUtil uses the current time when this is zero or less.
	 */
	public long time;
	public String category;
	public final MapValue tags = new MapValue(); 
	public final MapValue fields = new MapValue();
	public String content;
	@Override
	public String toString() {
		return "LineLog [time=" + time + ", category=" + category + ", tags=" + tags + ", fields=" + fields
				+ ", content=" + content + "]";
	}
	
	
}
