/*
 * Holds statistics toggles and per-category entry limits as static fields refreshed by apply from
 * a Configure. The enable flags are ANDed with conf.enabled, so turning the agent off disables
 * them regardless of their own keys. The max counts and the remaining settings are read without
 * that gate.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfStat {

	public static boolean stat_domain_enabled = false;
	public static int stat_domain_max_count = 5000;
	public static boolean stat_login_enabled = false;
	public static int stat_login_max_count = 5000;
	public static boolean stat_referer_enabled = false;
	public static int stat_referer_max_count = 5000;
	public static int stat_tx_max_count = 10000;
	public static int stat_sql_max_count = 5000;
	public static int stat_httpc_max_count = 5000;
	public static int stat_error_max_count = 5000;
	public static int stat_useragent_max_count = 500;
	public static boolean stat_enabled = true;
	public static boolean stat_ip_enabled = true;
	public static boolean stat_useragent_enabled = true;
	public static boolean debug_stat_enabled = false;
	
	public static byte stat_service_version = 4;
	public static boolean stat_sql_v2_enabled = false;
	public static boolean stat_1m_enabled = false;
	public static boolean stat_zip_enabled = true;
	
	public static void apply(Configure conf) {
		// With conf.enabled false, the short-circuit skips the key lookup and the flag is false;
		// for example, stat_domain_enabled=true still yields false.
		ConfStat.stat_domain_enabled = conf.enabled && conf.getBoolean("stat_domain_enabled", false);
		ConfStat.stat_domain_max_count = conf.getInt("stat_domain_max_count", 5000);

		ConfStat.stat_login_enabled = conf.enabled && conf.getBoolean("stat_login_enabled", false);
		ConfStat.stat_login_max_count = conf.getInt("stat_login_max_count", 5000);

		ConfStat.stat_referer_enabled = conf.enabled && conf.getBoolean("stat_referer_enabled", false);
		ConfStat.stat_referer_max_count = conf.getInt("stat_referer_max_count", 5000);

		ConfStat.stat_tx_max_count = conf.getInt("stat_tx_max_count", 10000);
		ConfStat.stat_sql_max_count = conf.getInt("stat_sql_max_count", 5000);
		ConfStat.stat_httpc_max_count = conf.getInt("stat_httpc_max_count", 5000);
		ConfStat.stat_error_max_count = conf.getInt("stat_error_max_count", 5000);

		ConfStat.stat_useragent_max_count = conf.getInt("stat_useragent_max_count", 500);

		ConfStat.stat_enabled = conf.enabled && conf.getBoolean("stat_enabled", true);
		ConfStat.stat_ip_enabled = conf.enabled && conf.getBoolean("stat_ip_enabled", true);
		ConfStat.stat_useragent_enabled = conf.enabled && conf.getBoolean("stat_useragent_enabled", true);
		// Unlike the flags above, debug output is not gated by conf.enabled.
		ConfStat.debug_stat_enabled = conf.getBoolean("debug_stat_enabled", false);
		
		// Narrowed to a byte, so values outside -128..127 wrap; for example, 300 becomes 44.
		ConfStat.stat_service_version = (byte)conf.getInt("stat_service_version", 4);
		ConfStat.stat_sql_v2_enabled = conf.getBoolean("stat_sql_v2_enabled", false);
		ConfStat.stat_1m_enabled = conf.getBoolean("stat_1m_enabled", false);
		ConfStat.stat_zip_enabled = conf.getBoolean("stat_zip_enabled", true);
	}

	
}
