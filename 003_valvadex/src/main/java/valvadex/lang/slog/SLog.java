/*
 * Appends key=value pairs to one builder; each call returns this, so calls chain.
 */
package valvadex.lang.slog;

import valvadex.util.AnsiPrint;

/**
 * Builds a one-line log record of "key=value" pairs.
 */
public class SLog {
	private final StringBuilder sb = new StringBuilder();

	public SLog a(String key, String value) {
		// The separator goes before every pair but the first: a("a", 1).a("b", "x") gives "a=1
		// b=x".
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	public SLog a(String key, long value) {
		return a(key, Long.toString(value));
	}

	public String green() {
		return AnsiPrint.green(sb.toString());
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
