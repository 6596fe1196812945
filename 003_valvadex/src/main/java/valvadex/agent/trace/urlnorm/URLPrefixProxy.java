package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;

/**
 * trace_normalize_prefix: every path under a listed prefix becomes one service, the prefix
 * followed by "*" (e.g. "/static/" gives "/static/*"). A path under no prefix, or equal to one,
 * is returned as the same instance.
 */
public class URLPrefixProxy {

	private static final Configure conf = Configure.getInstance();

	/**
	 * The prefixes as last read from the configuration, with their service names.
	 */
	private static class Names {
		final String[] prefixes;
		final String[] names;

		Names(String[] prefixes) {
			this.prefixes = prefixes;
			this.names = new String[prefixes.length];
			for (int i = 0; i < prefixes.length; i++) {
				names[i] = prefixes[i] + "*";
			}
		}
	}

	private static volatile Names cache = new Names(new String[0]);

	public static String normalize(String uri) {
		String[] p = conf.trace_normalize_prefix;
		Names c = cache;
		// Compared by reference, so only a new array from the configuration rebuilds the names. p
		// is read once, so c.names always lines up with the p the loop walks.
		if (c.prefixes != p) {
			cache = c = new Names(p);
		}
		for (int i = 0; i < p.length; i++) {
			if (uri.length() > p[i].length() && uri.startsWith(p[i])) {
				return c.names[i];
			}
		}
		return uri;
	}
}
