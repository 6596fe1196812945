/*
 * Holds one debug switch, which apply reloads from the configuration each time it runs.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDBC {

	public static boolean debug_dbc_sid_enabled = false;

	public static void apply(Configure conf) {
		debug_dbc_sid_enabled = conf.getBoolean("debug_dbc_sid_enabled", false);
	}
}
