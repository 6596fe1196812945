package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Apdex thresholds in ms: up to T is satisfied, up to 4T tolerated, above that frustrated.
 */
public class ConfApdex {

	public static int apdex_time_t = 1200;
	/**
	 * Computed once from the default T (1200 gives 4800); apply recomputes it from the configured
	 * T.
	 */
	public static int apdex_time_4t = apdex_time_t * 4;
	public static boolean debug_apdex_enabled = false;

	public static void apply(Configure conf) {
		apdex_time_t = conf.getInt("apdex_time_t", 1200);
		// Follows T unless set on its own.
		apdex_time_4t = conf.getInt("apdex_time_4t", apdex_time_t * 4);
		debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
	}
}
