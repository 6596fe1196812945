/*
 * Joins printed pieces into whole log entries: append and appendLine return the entry that the
 * current piece closes, or null, and flush hands over whatever is pending. All three methods are
 * synchronized and share the builder and the endln flag.
 */
package valvadex.logsink;

import valvadex.agent.conf.ConfLogSink;

public class LineBuffer {
	public StringBuilder out = new StringBuilder();
	/**
	 * True when the last piece ended with a newline; only then can a new newline-ending piece
	 * close the entry.
	 */
	public boolean endln = false;
	public LineBuffer() {
		out = new StringBuilder(ConfLogSink.logsink_line_size + 128);
	}
	
	public synchronized String append(String line) {
		if (line == null)
			line = "null";
		if (line.endsWith("\n")) {
			// Example: "a\n" then "b\n" returns "a\n" and keeps "b\n"; a following "\tat x\n"
			// joins it.
			if (out.length() > 0 && endln) {
				// Lines starting with a tab (e.g. stack trace frames) continue the current entry
				if (line.startsWith("\t")) {
					out.append(line);
					this.endln = true;
					return null;
				} else {
					StringBuilder old = out;
					this.out = new StringBuilder(ConfLogSink.logsink_line_size);
					out.append(line);
					this.endln = true;
					return old.toString();
				}
			} else {
				out.append(line);
				this.endln = true;
				return null;
			}
		} else {
			// A piece without a newline joins the open entry, but once the buffer holds
			// logsink_line_size chars or more it is handed back first.
			if (out.length() >= ConfLogSink.logsink_line_size) {
				StringBuilder old = out;
				this.out = new StringBuilder(ConfLogSink.logsink_line_size);
				out.append(line);
				this.endln = false;
				return old.toString();
			} else {
				out.append(line);
				this.endln = false;
				return null;
			}
		}

	}

	/**
	 * Behaves like append with a newline added.
	 */
	public synchronized String appendLine(String line) {
		if (line == null)
			line = "null";
		if (out.length() > 0 && endln) {
			if (line.startsWith("\t")) {
				out.append(line).append("\n");
				this.endln = true;
				return null;
			} else {
				StringBuilder old = out;
				this.out = new StringBuilder(ConfLogSink.logsink_line_size);
				out.append(line).append("\n");
				this.endln = true;
				return old.toString();
			}
		} else {
			out.append(line).append("\n");
			this.endln = true;
			return null;
		}
	}
	
	public synchronized String flush() {
		if (out.length() > 0) {
			StringBuilder old = out;
			this.out = new StringBuilder(ConfLogSink.logsink_line_size);
			this.endln = false;
			return old.toString();
		} else {
			return null;
		}
	}
	
}
