/*
 * Runs the same cached prefix test against trace_ignore_url_prefix. It reports whether a URL
 * begins with any configured prefix and remembers the answer per hash, and a configuration
 * observer refreshes the prefixes and the cache when the setting changes.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.IntIntLinkedMap;

public class IgnoreUrlCheck {
	protected static Configure conf = Configure.getInstance();
	public static IntIntLinkedMap urlIgnorePrefixSet = new IntIntLinkedMap();

	public static String _old_value = null;
	public static String[] trace_ignore_url_prefix_array = toStringArray();
	static {
		_old_value = conf.trace_ignore_url_prefix;
		ConfObserver.add(IgnoreUrlCheck.class.getName(), new Runnable() {
			public void run() {
				String tmp = conf.trace_ignore_url_prefix;
				// The array is rebuilt and then the cache cleared only when the setting text
				// actually changes.
				if (CompareUtil.equals(_old_value, tmp) == false) {
					trace_ignore_url_prefix_array = toStringArray();
					urlIgnorePrefixSet.clear();
				}
				_old_value = tmp;
			}
		});
	}

	/**
	 * The answer is keyed by the hash alone, so callers must pass the hash of this same url. A
	 * stored 1 means ignored and -1 means not ignored. A 0 sends the url through the prefix scan.
	 */
	public static boolean isIgnoreUrl(int hash, String url) {
		int hashInt = urlIgnorePrefixSet.get(hash);
		if (hashInt != 0) {
			return hashInt > 0;
		}
		String[] tmp = trace_ignore_url_prefix_array;
		for (int i = 0; i < tmp.length; i++) {
			if (url.startsWith(tmp[i])) {
				urlIgnorePrefixSet.put(hash, 1);
				return true;
			}
		}
		urlIgnorePrefixSet.put(hash, -1);
		return false;
	}
	
	public static String[] toStringArray() {
		return conf.toStringSet(conf.getValue("trace_ignore_url_prefix"), ",").getArray();
	}

}
