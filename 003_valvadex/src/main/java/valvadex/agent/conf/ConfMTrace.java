/*
 * Holds multi-trace settings as static fields refreshed by a synchronized apply, which clamps the
 * sampling rate, derives several fallbacks from values read earlier in the same call and hashes
 * the spec string. The user-agent prefix array is final and is overwritten in place, so any code
 * holding it sees the new characters without a reassignment.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

public class ConfMTrace {

	public static boolean mtrace_enabled = true;
	public static int mtrace_basetime = 0;
	public static boolean mtrace_alltx_enabled = false;
	public static int mtrace_rate = 10;
	public static String _trace_mtrace_poid_key = "x-wtap-po";
	public static String _trace_mtrace_caller_key = "x-wtap-mst";
	public static String _trace_mtrace_spec_key1 = "x-wtap-sp1";
	public static int mtrace_send_url_length = 250;

	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	public static boolean mtid_mtrace_enabled = true;

	public static boolean stat_mtrace_enabled = true;
	public static int stat_mtrace_max_count = 7000;

	public static boolean stat_service1_enabled = true;

	public static boolean _custom_trace_header_enabled = false;
	public static String custom_trace_header_key = null;

	public static boolean mtrace_auto_enabled = true;
	public static boolean mtrace_rate_configured = false;

	public final static char[] mtraceable_user_agent="Moz".toCharArray();
	public final static int mtraceable_user_agent_len = 3;

	public static synchronized void apply(Configure conf) {
		ConfMTrace.mtrace_enabled = conf.getBoolean("mtrace_enabled", true);

		ConfMTrace.mtrace_auto_enabled = conf.getBoolean("mtrace_auto_enabled", true);

		// Records whether mtrace_rate was set explicitly, before the fallback of 10 hides the
		// difference.
		mtrace_rate_configured = conf.hasKey("mtrace_rate");
		ConfMTrace.mtrace_rate = conf.getInt("mtrace_rate", 10);
		
		// Clamps the rate to 0..100; for example, 150 becomes 100 and -5 becomes 0.
		if( ConfMTrace.mtrace_rate > 100 ) {
			ConfMTrace.mtrace_rate = 100;
		} else if( ConfMTrace.mtrace_rate <= 0 ) {
			ConfMTrace.mtrace_rate = 0;
		}
	
		// Falls back to true only when the clamped rate is exactly 100, so the clamp must run
		// first.
		ConfMTrace.mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", (ConfMTrace.mtrace_rate == 100));
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-wtap-po");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-wtap-mst");

		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key", "x-wtap-sp1");

		ConfMTrace.mtrace_spec = conf.getValue("mtrace_spec", "");
		
		if (ConfMTrace.mtrace_spec == null || ConfMTrace.mtrace_spec.length() == 0) {
			mtrace_spec_hash = 0;
		} else {
			// Commas become underscores before hashing, so "a,b" is hashed as "a_b"; an absent or
			// empty spec gives hash 0.
			mtrace_spec = mtrace_spec.replace(',', '_');
			mtrace_spec_hash = HashUtil.hash(mtrace_spec);
		}
		
		// The mtid and stat flags fall back to mtrace_enabled, which is read at the top of apply.
		ConfMTrace.mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", ConfMTrace.mtrace_enabled);

		ConfMTrace.stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", ConfMTrace.mtrace_enabled);
		ConfMTrace.stat_mtrace_max_count = conf.getInt("stat_mtrace_max_count", 7000);

		ConfMTrace.mtrace_basetime = conf.getInt("mtrace_basetime", 0);

		ConfMTrace.stat_service1_enabled = conf.getBoolean("stat_service1_enabled", true);

		// The value under custum_trace_header_key serves as the fallback; the custom header is
		// enabled only for a non-null, non-empty key.
		ConfMTrace.custom_trace_header_key = conf.getValue("custom_trace_header_key", conf.getValue("custum_trace_header_key"));
		ConfMTrace._custom_trace_header_enabled = ConfMTrace.custom_trace_header_key != null 
				&& ConfMTrace.custom_trace_header_key.length() > 0;
		
		// Only the first three characters are copied. A value shorter than three leaves the
		// previous prefix unchanged: "Mozilla" stores M, o, z, while "Op" is ignored.
		char[] chars=conf.getValue("mtraceable_user_agent", "Moz").toCharArray();
		if(chars.length>=mtraceable_user_agent_len) {
			for(int i=0;i<mtraceable_user_agent_len;i++) {
				mtraceable_user_agent[i]=chars[i];
			}
		}
	}

}
