/*
 * Holds the agent's log and heap-dump settings as static fields and refreshes them from a
 * Configure in apply; isIgnoreLog then answers from the ignore set that apply last loaded.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfLog {

	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public static String log_name = "valvadex";

	public static boolean log_rotation_enabled = true;
	public static boolean log_oname_enabled = true;
	public static int log_keep_days = 7;

	private static StringLinkedSet log_ignore_set = new StringLinkedSet();

	public static String heapdump_root = System.getProperty("valvadex.home", ".") + "/dump";

	public static String log_timezone = "";

	/**
	 * Each call overwrites every field from conf, so a key removed from the configuration falls
	 * back to the value given here rather than keeping its old value.
	 */
	public static void apply(Configure conf) {

		ConfLog.log_root = conf.getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
		ConfLog.log_name = conf.getValue("log_name", "valvadex");

		ConfLog.log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
		ConfLog.log_keep_days = conf.getInt("log_keep_days", 7);
		ConfLog.log_ignore_set = conf.getStringSet("log_ignore_set", null, ",");
		ConfLog.log_oname_enabled = conf.getBoolean("log_oname_enabled", true);

		ConfLog.heapdump_root = conf.getValue("heapdump_root", System.getProperty("valvadex.home", ".")+"/dump");
		ConfLog.log_timezone = conf.getValue("log_timezone", "");

	}
	
	/**
	 * Membership test against the set built from the comma-separated log_ignore_set value.
	 */
	public static boolean isIgnoreLog(String id) {
		return log_ignore_set.contains(id);
	}
}
