/*
 * Holds the method-statistics hook settings (super classes, interfaces and patterns as raw
 * strings) plus the method_stat_res_enabled flag, all overwritten by apply from a Configure with
 * empty-string or true fallbacks.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMethodStat {

	public static String hook_method_stat_supers = "";
	public static String hook_method_stat_interfaces = "";
	public static String hook_method_stat_patterns = "";
	public static boolean method_stat_res_enabled = true;

	public static void apply(Configure conf) {
		ConfMethodStat.hook_method_stat_supers = conf.getValue("hook_method_stat_supers", "");
		ConfMethodStat.hook_method_stat_interfaces = conf.getValue("hook_method_stat_interfaces", "");
		ConfMethodStat.hook_method_stat_patterns = conf.getValue("hook_method_stat_patterns", "");
		ConfMethodStat.method_stat_res_enabled = conf.getBoolean("method_stat_res_enabled", true);

	}
	
	
	
}
