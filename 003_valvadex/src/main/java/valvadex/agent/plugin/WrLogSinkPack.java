package valvadex.agent.plugin;

import valvadex.lang.pack.LogSinkPack;

/**
 * A log sink record as a LogSink plugin sees it before it is sent: the plugin may change its content
 * and tags, or drop it.
 */
public class WrLogSinkPack {
	private final LogSinkPack p;

	public WrLogSinkPack(LogSinkPack p) {
		this.p = p;
	}

	public String getCategory() {
		return p.category;
	}

	public String getContent() {
		return p.content;
	}

	public void setContent(String content) {
		p.content = content;
	}

	public String getTag(String key) {
		// Unlike fields, tags is read without a null check.
		return p.tags.getText(key);
	}

	public void setTag(String key, String value) {
		p.tags.put(key, value);
	}

	/** A field of the record, such as "@txid"; null when absent. */
	public String getField(String key) {
		// fields may be null, and then every field reads as absent.
		return p.fields == null ? null : p.fields.getText(key);
	}

	/** The record is not sent. */
	public void drop() {
		// Only sets the flag; the sender decides from p.dropped.
		p.dropped = true;
	}
}
