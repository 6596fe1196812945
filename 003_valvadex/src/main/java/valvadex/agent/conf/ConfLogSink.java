/*
 * Holds the log-sink, file-watch and runtime-event logging settings as static fields that apply
 * refreshes from a Configure. logsink_enabled acts as a master switch: it is the fallback for each
 * per-source flag and is ANDed into the zip and rt flags, so apply must read it before them. apply
 * ends its tag handling by calling parseLogSinkTags, which turns a JSON object string into
 * key/value pairs and skips reparsing when the string is unchanged.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.org.json.JSONObject;

public class ConfLogSink {

	public static boolean watchlog_enabled = false;
	public static long watchlog_check_interval = 2000L;
	public static int watchlog_read_count = 8;
	public static int watchlog_send_count = 1;
	public static int watchlog_buffer_size = 131072;
	
	public static boolean logsink_enabled = false;
	/**
	 * These initializers copy logsink_enabled at class load, so they start false; apply later
	 * recomputes each one from its own key, with logsink_enabled as the fallback.
	 */
	public static boolean logsink_stdout_enabled = logsink_enabled;
	public static boolean logsink_stderr_enabled = logsink_enabled;
	public static boolean logsink_logback_enabled = logsink_enabled;
	public static boolean logsink_log4j_enabled = logsink_enabled;
	public static boolean logsink_tomcat_enabled = logsink_enabled;
	public static boolean logsink_custom_enabled = logsink_enabled;
	public static boolean logsink_logapi_enabled = logsink_enabled;
	public static int logsink_queue_size = 1000;
	public static boolean debug_logsink_enabled = false;
	public static int logsink_line_size = 512;
	public static int debug_logsink_line_limit = 0;

	public static boolean logsink_zip_enabled = true;
	public static int logsink_max_buffer_size = 64 * 1024;
	public static int logsink_max_wait_time = 2000;
	public static int logsink_zip_min_size = 100;
	public static boolean debug_logsink_zip_enabled = false;
	public static String logsink_zip_libpath = null;

	/**
	 * Parsed key/value pairs from logsink_tags; parseLogSinkTags replaces this with a new list
	 * rather than mutating it, so a reader holding the old reference does not see it change from
	 * there.
	 */
	public static List<String[]> logsink_tags = new ArrayList<String[]>();
	/**
	 * True only when logsink_tags holds at least one pair, letting callers skip the list when
	 * there is nothing to attach.
	 */
	public static boolean _has_logsink_tags_ = false;
	/**
	 * Last raw logsink_tags string seen, compared on the next apply to skip parsing an unchanged
	 * value.
	 */
	private static String logsink_tags_str = "";

	public static boolean _zip_real_enabled;
	
	public static int logsink_zip_defer_time = 30000;
	
	public static String logsink_category_log4j = "AppLog";
	public static String logsink_category_logback = "AppLog";
	public static String logsink_category_custom = "AppLog";
	public static String logsink_category_stderr = "AppStdErr";
	public static String logsink_category_stdout = "AppStdOut";
	public static String logsink_category_tomcat = "AppServer";
	
	
	public static boolean logsink_rt_enabled = false;
	public static boolean logsink_rt_dbc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_dbc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_socket_enabled = logsink_rt_enabled;
	public static long logsink_rt_error_interval = 5000;
	public static long logsink_rt_ok_interval = 30000;
	
	public static boolean logsink_trace_enabled = false;
	public static boolean logsink_trace_txid_enabled = true;
	public static boolean logsink_trace_login_enabled = false;
	public static boolean logsink_trace_httphost_enabled = false;
	
	public static boolean logsink_high_secure_enabled = false;
	
	public static void apply(Configure conf) {
		watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
		watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000L);
		// Values below 1 are raised to 1, so at least one read happens per check; for example, 0
		// or -3 becomes 1.
		watchlog_read_count = conf.getInt("watchlog_read_count", 4);
		if (watchlog_read_count < 1) {
			watchlog_read_count = 1;
		}
		watchlog_send_count = conf.getInt("watchlog_send_count", 1);
		watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 128*1024);

		logsink_enabled = conf.getBoolean("logsink_enabled", false);
		logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
		logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
		logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
		logsink_log4j_enabled = conf.getBoolean("logsink_log4j_enabled", logsink_enabled);
		logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
		logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
		logsink_logapi_enabled = conf.getBoolean("logsink_logapi_enabled", logsink_enabled);
		logsink_queue_size = conf.getInt("logsink_queue_size", 1000);
		logsink_line_size = conf.getInt("logsink_line_size", 512);
		debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
		debug_logsink_line_limit = conf.getInt("debug_logsink_line_limit", 0);
	
		// Compression can only be on when logsink_enabled is on; with logsink_enabled false this
		// is false whatever logsink_zip_enabled says.
		logsink_zip_enabled=logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
		logsink_max_buffer_size = conf.getInt("logsink_max_buffer_size", 64 * 1024);
		logsink_max_wait_time = conf.getInt("logsink_max_wait_time", 2000);
		logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
		debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);
		logsink_zip_libpath = conf.getValue("logsink_zip_libpath");
		
		logsink_zip_defer_time = conf.getInt("logsink_zip_defer_time", 30000);
		
		logsink_category_log4j = conf.getValue("logsink_category_log4j","AppLog");
		logsink_category_logback = conf.getValue("logsink_category_logback","AppLog");
		logsink_category_custom = conf.getValue("logsink_category_custom","AppLog");
		logsink_category_stdout = conf.getValue("logsink_category_stdout","AppStdOut");
		logsink_category_stderr = conf.getValue("logsink_category_stderr","AppStdErr");
		logsink_category_tomcat = conf.getValue("logsink_category_tomcat","AppServer");
	
		parseLogSinkTags(conf);
		
		// The rt flags are gated the same way: each requires logsink_enabled, and the per-kind
		// flags fall back to logsink_rt_enabled, which is why it is computed first. For example,
		// logsink_enabled=true and logsink_rt_enabled=true with no dbc key gives
		// logsink_rt_dbc_ok_enabled true.
		logsink_rt_enabled = logsink_enabled && conf.getBoolean("logsink_rt_enabled", false);
		logsink_rt_dbc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_ok_enabled", logsink_rt_enabled);
		logsink_rt_dbc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_error_enabled", logsink_rt_enabled);
		logsink_rt_httpc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_ok_enabled", logsink_rt_enabled);
		logsink_rt_httpc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_error_enabled", logsink_rt_enabled);
		logsink_rt_socket_enabled = logsink_enabled && conf.getBoolean("logsink_rt_socket_enabled", logsink_rt_enabled);
		logsink_rt_error_interval = conf.getLong("logsink_rt_error_interval", 5000L);
		logsink_rt_ok_interval = conf.getLong("logsink_rt_ok_interval", 30000L);
		
		logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
		logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
		logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);
		
		// logtag_txid_enabled only changes the fallback of logsink_trace_enabled; an explicit
		// logsink_trace_enabled key still wins either way.
		boolean logtag_txid_enabled = conf.getBoolean("logtag_txid_enabled", false);
	
		if( logtag_txid_enabled ) {
			logsink_trace_enabled =  conf.getBoolean("logsink_trace_enabled", true);
		} else {
			logsink_trace_enabled =  conf.getBoolean("logsink_trace_enabled", false);
		}
		
		logsink_high_secure_enabled = conf.getBoolean("logsink_high_secure_enabled", false);
	}

	

	/**
	 * There are three outcomes: an absent or empty value clears the tags, a value equal to the
	 * previous one returns without work, and anything else is parsed as a JSON object into {key,
	 * value.toString()} pairs.
	 */
	private static void parseLogSinkTags(Configure conf) {
		String tags = conf.getValue("logsink_tags");
		if( tags == null || tags.length() == 0 ) {
			_has_logsink_tags_ = false;
			logsink_tags_str = "";
			// A new empty list is installed only if the old one had entries, so repeated applies
			// without tags do not allocate.
			if ( logsink_tags.size() > 0 ) {
				logsink_tags = new ArrayList<String[]>();
			}
			return;
		}
		
		if ( tags.equals(logsink_tags_str) ){
			return;
		}
	
		// Recorded before parsing, so a malformed string is not retried on the next apply with the
		// same text, and the pairs from that attempt stay in place.
		logsink_tags_str = tags;
	
		List<String[]> out = new ArrayList<String[]>();
		// Malformed JSON is logged; any pairs read before the failure are kept, and an empty
		// result leaves _has_logsink_tags_ false.
		try {
			JSONObject obj = new JSONObject(logsink_tags_str);
			Iterator<String> itr = obj.keys();
			
			while(itr.hasNext()) {
				String key = itr.next();
				// Null results from opt are skipped; other values are stringified, so
				// {"env":"prod","zone":1} yields the pairs [env, prod] and [zone, 1].
				Object value = obj.opt(key);
				if( value != null ) {
					out.add( new String[] {key,value.toString()});	
				}
			}
			
			
		} catch(Throwable t){
			Logger.println("LogSinkTags", 10, "logsink_tags " + t);
		}

		// Assigned after the loop, so readers see either the previous list or the finished new
		// one.
		logsink_tags = out;
		_has_logsink_tags_ = out.size() > 0;
		
		
	}
}
