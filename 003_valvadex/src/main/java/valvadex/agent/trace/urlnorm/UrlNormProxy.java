package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;

/**
 * Service name normalization: the pattern of the built tree that matches the path, else, with
 * trace_auto_normalize_enabled, the path with each id-like segment written "{id}". A path that
 * does not change is returned as the same instance.
 */
public class UrlNormProxy {

	private static final Configure conf = Configure.getInstance();

	public static String normalize(String uri) {
		UrlNormPathTreeBuilder.PathTree t = UrlNormPathTreeBuilder.tree;
		// No tree before the first build, so nothing is normalized.
		if (t == null) {
			return uri;
		}
		String p = t.match(uri);
		if (p != null) {
			return p.equals(uri) ? uri : p;
		}
		if (conf.trace_auto_normalize_enabled == false) {
			return uri;
		}
		// The base context limits only auto normalization, not tree patterns.
		if (conf._is_trace_auto_normalize_base_context && uri.startsWith(conf.trace_auto_normalize_base_context) == false) {
			return uri;
		}
		return autoNormalize(uri);
	}

	static String autoNormalize(String uri) {
		StringBuilder sb = null;
		int start = 0;
		int len = uri.length();
		// <= also visits the segment after the last '/', even an empty one. "/user/123/x" gives
		// "/user/{id}/x".
		while (start <= len) {
			int end = uri.indexOf('/', start);
			if (end < 0) {
				end = len;
			}
			if (isId(uri, start, end)) {
				if (sb == null) {
					// Built only at the first id, copying everything before it with its slashes. A
					// path without ids allocates nothing.
					sb = new StringBuilder(len).append(uri, 0, start);
				}
				sb.append("{id}");
			} else if (sb != null) {
				sb.append(uri, start, end);
			}
			if (end < len && sb != null) {
				sb.append('/');
			}
			start = end + 1;
		}
		return sb == null ? uri : sb.toString();
	}

	/**
	 * A number, a UUID, or a token of 16 or more letters and digits with at least one digit (a
	 * hash or key). Names with a '.', '-' slug or no digit are kept.
	 */
	static boolean isId(String s, int from, int to) {
		int n = to - from;
		if (n == 0) {
			return false;
		}
		boolean digit = false;
		boolean other = false;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				other = true;
			} else {
				// Any character that is not an ASCII letter or digit leaves only the UUID form. n
				// == 36 keeps isUuid inside the segment.
				return n == 36 && isUuid(s, from);
			}
		}
		// "123" and a 16-character "a1b2c3d4e5f6a7b8" are ids. "v2" is too short and "orders" has
		// no digit.
		return digit && (other == false || n >= 16);
	}

	private static boolean isUuid(String s, int from) {
		for (int i = 0; i < 36; i++) {
			char c = s.charAt(from + i);
			// Dashes at 8, 13, 18 and 23; hex digits of either case elsewhere.
			if (i == 8 || i == 13 || i == 18 || i == 23) {
				if (c != '-') {
					return false;
				}
			} else if (Character.digit(c, 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
