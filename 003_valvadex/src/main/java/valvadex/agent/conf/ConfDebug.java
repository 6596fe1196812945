package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Debug switches. The counter-pack log needs debug_counterpack_enabled plus one of its thresholds;
 * with both thresholds at 0 every counter pack is logged.
 */
public class ConfDebug {

	public static boolean debug_cpu_enabled = false;
	public static boolean debug_urlnorm = false;
	public static boolean debug_counterpack_enabled = false;
	public static int debug_counterpack_factor = 0;
	public static long debug_counterpack_recvtime = 0;
	public static boolean debug_datasource_lookup_enabled = false;

	/**
	 * Every key falls back to off or 0, so applying a configuration without these keys turns all
	 * debug output off again.
	 */
	public static void apply(Configure conf) {
		debug_cpu_enabled = conf.getBoolean("debug_cpu_enabled", false);
		debug_urlnorm = conf.getBoolean("debug_urlnorm", false);
		debug_counterpack_enabled = conf.getBoolean("debug_counterpack_enabled", false);
		debug_counterpack_factor = conf.getInt("debug_counterpack_factor", 0);
		// Both counter-pack thresholds stay 0 unless set, which logs every counter pack once
		// debug_counterpack_enabled is on.
		debug_counterpack_recvtime = conf.getLong("debug_counterpack_recvtime", 0);
		debug_datasource_lookup_enabled = conf.getBoolean("debug_datasource_lookup_enabled", false);
	}
}
