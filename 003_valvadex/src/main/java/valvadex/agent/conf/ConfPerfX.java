/*
 * Holds perfx collection settings refreshed by apply; perfx_enabled is not read from configuration
 * but derived as java-enabled or plugin-enabled.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPerfX {
	public static boolean perfx_enabled = false;
	public static boolean perfx_debug_enabled = false;
	
	public static boolean perfx_java_enabled = true;
	public static boolean perfx_plugin_enabled = false;
	public static int perfx_java_interval = 5000;
	public static int perfx_java_value_limit = 100;
	
	public static void apply(Configure conf) {
		perfx_java_enabled = conf.getBoolean("perfx_java_enabled", true);
		perfx_plugin_enabled = conf.getBoolean("perfx_plugin_enabled", false);
		
		perfx_debug_enabled = conf.getBoolean("perfx_debug_enabled", false);
		
		// Reset first so a true from an earlier apply cannot survive when both sources are now
		// off; for example, java=false with plugin=true gives true.
		perfx_enabled=false;
		perfx_enabled = perfx_enabled || perfx_java_enabled;
		perfx_enabled = perfx_enabled || perfx_plugin_enabled;
		
		perfx_java_interval = conf.getInt("perfx_java_interval", 5000, 2000);
		perfx_java_value_limit = conf.getInt("perfx_java_value_limit", 100);
		
	}
}
