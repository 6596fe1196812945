/*
 * Decides whether a request URL starts with any prefix in the trace_ignore_speed_meter_url_prefix
 * setting, and caches each answer under the caller's hash. A configuration observer rebuilds the
 * prefix array and empties the cache when the setting's text changes, so old answers do not
 * survive a new prefix list.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.IntIntLinkedMap;

public class IgnoreSpeedMeterUrlCheck {
	protected static Configure conf = Configure.getInstance();
	public static IntIntLinkedMap ignoreSpeedMeterUrlPrefixSet = new IntIntLinkedMap();

	public static String _old_value = null;
	public static String[] trace_ignore_speed_meter_url_prefix_array = toStringArray();
	static {
		_old_value = conf.trace_ignore_speed_meter_url_prefix;
		ConfObserver.add(IgnoreSpeedMeterUrlCheck.class.getName(), new Runnable() {
			public void run() {
				String tmp = conf.trace_ignore_speed_meter_url_prefix;
				if (CompareUtil.equals(_old_value, tmp) == false) {
					ignoreSpeedMeterUrlPrefixSet.clear();
					trace_ignore_speed_meter_url_prefix_array = toStringArray();
				}
				_old_value = tmp;
			}
		});
	}
	
	/**
	 * A null url returns false and leaves the cache alone. A cached 1 means ignore and -1 means
	 * keep. A 0 counts as no entry, so the prefixes are scanned and the result is stored.
	 */
	public static boolean isIgnoreSpeedMeterUrl(int hash, String url  ) {

		if(url == null)
			return false;
		
		int hashInt= ignoreSpeedMeterUrlPrefixSet.get(hash);
		if (hashInt != 0) {
			return hashInt > 0;
		}
		String[] tmp = trace_ignore_speed_meter_url_prefix_array;
		for (int i = 0; i < tmp.length; i++) {
			if (url.startsWith(tmp[i])) {
				ignoreSpeedMeterUrlPrefixSet.put(hash, 1);
				return true;
			}
		}
		ignoreSpeedMeterUrlPrefixSet.put(hash, -1);
		return false;
	}
	
	public static String[] toStringArray() {
		return conf.toStringSet(conf.getValue("trace_ignore_speed_meter_url_prefix"), ",").getArray();
	}

}
