/*
 * Holds the fast performance switches and their period; apply copies them from the configuration,
 * with the same defaults the fields start with.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfFastPerf {

	public static boolean fast_perf_enabled = false;
	public static long fast_perf_interval = 1000;
	public static boolean debug_fast_perf_enabled = false;

	public static void apply(Configure conf) {
		fast_perf_enabled = conf.getBoolean("fast_perf_enabled", false);
		fast_perf_interval = conf.getLong("fast_perf_interval", 1000);
		debug_fast_perf_enabled = conf.getBoolean("debug_fast_perf_enabled", false);
	}
}
