/*
 * Loads the agent's tracing settings into public static fields each time apply() is called. Most
 * keys are read through private helpers that accept both a "profile" spelling and a "trace"
 * spelling of the same key. The "trace" value wins, then the "profile" value, then the default.
 * apply() also clamps the step counts into order and derives the collecting mode and the SQL
 * parameter dump mode from several flags. Per-category exception stack and depth settings default
 * to the general exception values loaded just before them.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.Configure;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class ConfTrace {
	
	public static boolean trace_zip_enabled = true;
	public static int trace_zip_queue_size = 1000;
	public static int trace_zip_max_wait_time = 1000;
	public static int trace_zip_max_wait2_time = 5000;
	public static int trace_zip_max_buffer_size = 1024 * 1024;
	public static int trace_zip_min_size = 100;
	
	public static boolean debug_trace_zip_enabled = false;
	public static int debug_trace_zip_interval = 5000;
	public static int trace_txsplit_queue_size = 1000;
	public static boolean trace_http_header_enabled = false;

	/**
	 * Used when neither profile_http_header_ignore_keys nor trace_http_header_ignore_keys is set.
	 */
	private static final String DEFAULT_IGNORE_HEADER = "Cookie,cookie,accept,user-agent,referer";
	
	public static StringSet trace_http_header_ignore_keys = new StringSet();
	public static String trace_http_header_url_prefix = "/";
	
	public static boolean trace_http_parameter_enabled = false;
	
	public static String[] trace_http_parameter_keys = null;
	
	public static String trace_http_parameter_url_prefix = "/";
	
	public static boolean trace_connection_open_enabled = true;
	
	public static int trace_step_normal_count = 1000;
	public static int trace_step_heavy_count = 1020;
	public static int trace_step_max_count = 1024;
	public static int trace_step_heavy_time = 100;
	
	public static int trace_batch_main_step_max_count = 2000;

	public static final int DEFAULT_PROFILE_BASETIME = 500;
	public static int trace_basetime = DEFAULT_PROFILE_BASETIME;
	public static boolean auto_trace_basetime = true;
	
	public static boolean trace_sql_param_enabled = false;
	
	public static boolean trace_sql_resource_enabled = false;
	public static boolean trace_method_resource_enabled= false;
	public static boolean trace_httpc_resource_enabled = false;
	public static boolean _trace_prepare_sql = false;
	 
	public static boolean trace_dbc_close = false;
	
	public static int _sql_param_dump_mode = 0;
	
	public static boolean circular_trace_enabled = false;
	public static boolean large_trace_enabled = false;
	public static boolean split_trace_enabled = false;

	public static int _trace_collecting_mode = 1;

	public static int trace_error_jdbc_fetch_max = 10000;
	public static int trace_error_sql_time_max = 30000;
	public static int trace_error_httpc_time_max = 10000;
	public static int trace_error_tx_time_max = 0 ;
	public static boolean trace_error_step_enabled = false;
	public static int trace_sql_param_length = 40;
	public static String trace_sql_param_encoding = "";
	
	public static boolean trace_origin_url_enabled= true;
	public static boolean trace_origin_httpc_enabled = true;
	public static boolean trace_concern_error_enabled = false;
	public static boolean trace_custom_leak_enabled = true;
	public static boolean trace_filebody_enabled = false;
	public static String  trace_filebody_postfix = ".json";
	public static int trace_filebody_length = 100;
	public static boolean trace_from_stack_enabled = false;
	
	public static boolean custid_v1_enabled = false;
	
	public static boolean trace_sql_rs_enabled = true;
	
	public static String httpc_driver_name = null;
	
	public static boolean trace_sampling_enabled = false;
	
	public static int trace_sampling_tps = 10000;
	
	public static boolean trace_send_enabled = true;
	
	public static boolean debug_trace_sampling = false;
		
	public static boolean _has_ignore_sql = false;
	
	public static IntSet ignore_sql_hash_set = new IntSet();

	public static boolean trace_remote_ip6_enabled = false;
	
	public static List<String[]> trace_http_param_to_field = new ArrayList<String[]>(1);
	
	public static boolean trace_javax_servlet_enabled = true;
	
	public static boolean trace_sql_errorcode_enabled = true;

	public static boolean trace_exception_overwrite_enabled = true;
	public static boolean trace_exception_stack = false;
	public static int trace_exception_depth = 50;
	public static int trace_exception_title_len = 128;

	/**
	 * These initializers copy the general values once at class load; only apply() recomputes them
	 * from configuration.
	 */
	public static boolean trace_method_error_stack = trace_exception_stack;
	public static int trace_method_error_depth = trace_exception_depth;
	public static boolean trace_sql_error_stack = trace_exception_stack;
	public static int trace_sql_error_depth = trace_exception_depth;
	public static boolean trace_endtx_error_stack = trace_exception_stack;
	public static int trace_endtx_error_depth = trace_exception_depth;
	public static boolean trace_httpc_error_stack = trace_exception_stack;
	public static int trace_httpc_error_depth = trace_exception_depth;
	public static boolean trace_socket_error_stack = trace_exception_stack;
	public static int trace_socket_error_depth = trace_exception_depth;
	
	public static boolean trace_create_exception_enabled = true;
	public static boolean trace_create_exception_stack = true;
	public static int trace_create_exception_depth = trace_exception_depth;

	public static IntSet ignore_sql_error_code_set=new IntSet();
	
	public static boolean debug_sql_nested=false;
	/**
	 * Synchronized, so two calls to apply() cannot interleave their writes to the fields.
	 */
	public static synchronized void apply(Configure conf) {
		// Through the helper, trace_zip_enabled overrides profile_zip_enabled; the same aliasing
		// holds for every getX(conf, ...) call here.
		trace_zip_enabled = getBoolean(conf, "profile_zip_enabled", true);
		trace_zip_queue_size = getInt(conf, "profile_zip_queue_size", 1000);
		trace_zip_max_wait_time = getInt(conf, "profile_zip_max_wait_time", 1000);
		trace_zip_max_wait2_time = getInt(conf, "profile_zip_max_wait2_time", 5000);
		trace_zip_max_buffer_size = getInt(conf, "profile_zip_max_buffer_size", 1024 * 1024);
		trace_zip_min_size = getInt(conf, "profile_zip_min_size", 100);
		
		
		debug_trace_zip_enabled = getBoolean(conf, "debug_profile_zip_enabled", false);
		debug_trace_zip_interval = getInt(conf, "debug_profile_zip_interval", 5000);
		trace_txsplit_queue_size = getInt(conf, "trace_txsplit_queue_size", 1000);
		trace_http_header_enabled = getBoolean(conf, "profile_http_header_enabled", false);
		// Comma-separated header names.
		trace_http_header_ignore_keys = new StringSet(
				StringUtil.tokenizer(getValue(conf, "profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
		trace_http_parameter_enabled = getBoolean(conf, "profile_http_parameter_enabled", false);
		trace_http_parameter_keys = StringUtil
				.tokenizer(getValue(conf, "profile_http_parameter_keys"), ",");
		trace_http_parameter_url_prefix = getValue(conf, "profile_http_parameter_url_prefix", "/");
		trace_http_header_url_prefix = getValue(conf, "profile_http_header_url_prefix", "/");
		
		trace_connection_open_enabled = getBoolean(conf, "profile_connection_open_enabled", true);
		
		
		trace_sql_param_enabled = getBoolean(conf, "profile_sql_param_enabled", false);
		
		trace_sql_resource_enabled = getBoolean(conf, "profile_sql_resource_enabled", false);
		trace_method_resource_enabled = getBoolean(conf, "profile_method_resource_enabled", false);
		
		trace_httpc_resource_enabled = getBoolean(conf, "profile_httpc_resource_enabled", false);
		
		
		trace_step_normal_count = getInt(conf, "profile_step_normal_count", 1000);
		trace_step_heavy_count = getInt(conf, "profile_step_heavy_count", 1020);
		trace_step_max_count = getInt(conf, "profile_step_max_count", 1024);
		trace_step_heavy_time = getInt(conf, "profile_step_heavy_time", 100);
		
		trace_batch_main_step_max_count = getInt(conf, "trace_batch_main_step_max_count", 2000);
		// Keeps normal <= heavy <= max. Heavy is clamped first so normal is compared with the
		// final heavy value. Example: normal 1100, heavy 1200, max 1024 gives heavy 1024, then
		// normal 1024.
		if (trace_step_heavy_count > trace_step_max_count)
			trace_step_heavy_count = trace_step_max_count;
		if (trace_step_normal_count > trace_step_heavy_count)
			trace_step_normal_count = trace_step_heavy_count;
		
		// The default is "auto", so the missing-key case also lands here, and trace_basetime keeps
		// its previous value. In the else branch one of the basetime keys exists, so hasNotKey is
		// false and the auto flag defaults to false. Example: profile_basetime=800 gives auto off
		// and trace_basetime 800.
		if ("auto".equalsIgnoreCase(getValue(conf, "profile_basetime", "auto"))) {
			auto_trace_basetime = true;
		} else {
			auto_trace_basetime = getBoolean(conf, "auto_profile_basetime",
					hasNotKey(conf, "profile_basetime"));

			trace_basetime = getInt(conf, "profile_basetime", DEFAULT_PROFILE_BASETIME);

		}
		
		trace_error_jdbc_fetch_max = getIntMustUpZero(conf, "profile_error_jdbc_fetch_max", 10000);
		trace_error_sql_time_max = getIntMustUpZero(conf, "profile_error_sql_time_max", 30000);
		trace_error_httpc_time_max = getIntMustUpZero(conf, "profile_error_httpc_time_max", 10000);
		trace_error_tx_time_max = getInt(conf, "profile_error_tx_time_max", 0 );
		trace_error_step_enabled = getBoolean(conf, "profile_error_step_enabled", false);
		
		_trace_prepare_sql = getBoolean(conf, "_profile_prepare_sql", false);
		
		trace_dbc_close = getBoolean(conf, "profile_dbc_close", false);
		
		circular_trace_enabled = getBoolean(conf, "circular_profile_enabled", false);
		large_trace_enabled = getBoolean(conf, "large_profile_enabled", false);
		split_trace_enabled = getBoolean(conf, "split_profile_enabled", false);
		
		// Precedence: split gives 4, large gives 3, circular gives 2, and none of them gives 1.
		if (split_trace_enabled)
			_trace_collecting_mode = 4;
		else if (large_trace_enabled)
			_trace_collecting_mode = 3;
		else if (circular_trace_enabled)
			_trace_collecting_mode = 2;
		else
			_trace_collecting_mode = 1;
		
		trace_sql_param_length = getInt(conf, "profile_sql_param_length", 40);
		
		trace_sql_param_encoding = getValue(conf, "profile_sql_param_encoding", "");
		
		
		// Combination of flags: encoding with dump gives 4, encoding alone 3, dump alone 2,
		// neither 1.
		boolean hasEncoding = StringUtil.isNotEmpty(trace_sql_param_encoding);
		boolean dumpEnabled = getBoolean(conf, "profile_sql_param_dump_enabled", false);
		if (hasEncoding && dumpEnabled)
			_sql_param_dump_mode = 4;
		else if (hasEncoding)
			_sql_param_dump_mode = 3;
		else if (dumpEnabled)
			_sql_param_dump_mode = 2;
		else
			_sql_param_dump_mode = 1;
			
		trace_custom_leak_enabled = getBoolean(conf, "profile_custom_leak_enabled", true);
		trace_from_stack_enabled = getBoolean(conf, "profile_from_stack_enabled", false);
		trace_origin_url_enabled = getBoolean(conf, "profile_origin_url_enabled", true);
		trace_concern_error_enabled = getBoolean(conf, "profile_concern_error_enabled", false);
		
		trace_filebody_enabled = getBoolean(conf, "profile_filebody_enabled", false);
		
		trace_filebody_postfix = getValue(conf, "profile_filebody_postfix", ".json");
		trace_filebody_length = getInt(conf, "profile_filebody_length", 100);
		
		
		trace_origin_httpc_enabled = getBoolean(conf, "profile_origin_httpc_enabled", true);
		
		
		// From here on, calls made directly on conf read only the exact key given, with no
		// profile/trace aliasing.
		custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);
		
		trace_sql_rs_enabled = conf.getBoolean("trace_sql_rs_enabled", true);
		
		
		httpc_driver_name = conf.getValue("httpc_driver_name");
		
		
		trace_sampling_enabled=conf.getBoolean("trace_sampling_enabled", false);
		
		trace_sampling_tps = conf.getInt("trace_sampling_tps", 10000);
		
		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		
		debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);
		
		ignore_sql_hash_set = conf.getIntSet("ignore_sql_hash_set", "", ",");
		
		// Cached so callers can check a boolean instead of the set size.
		_has_ignore_sql = ignore_sql_hash_set.size()>0;
		
		trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);
		
		// The current list is passed so an empty list already in place is kept when the key is
		// absent.
		trace_http_param_to_field = getTraceExtraByParam( conf, "trace_http_param_to_field", trace_http_param_to_field); 
		
		// Servlet tracing is off whenever conf.transaction_enabled is false, whatever the key
		// says.
		trace_javax_servlet_enabled = conf.transaction_enabled && conf.getBoolean("trace_javax_servlet_enabled", true);
		trace_sql_errorcode_enabled = conf.getBoolean("trace_sql_errorcode_enabled", true);
		
		trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", true);
		// Must be loaded before the per-category settings below, which use it and
		// trace_exception_depth as their defaults.
		trace_exception_stack = getBoolean(conf, "profile_exception_stack", false);
		trace_exception_depth = conf.getInt("trace_exception_depth", 50);
		
		trace_sql_error_stack =conf.getBoolean("trace_sql_error_stack", trace_exception_stack);
		trace_sql_error_depth =conf.getInt("trace_sql_error_depth", trace_exception_depth);
		
		trace_httpc_error_stack =conf.getBoolean("trace_httpc_error_stack", trace_exception_stack);
		// The key has no "profile" in it, so the helper reads the same key twice, once as override
		// and once as fallback.
		trace_httpc_error_depth =getInt(conf,"trace_httpc_error_depth", trace_exception_depth);
		
		trace_socket_error_stack =conf.getBoolean("trace_socket_error_stack", trace_exception_stack);
		trace_socket_error_depth =getInt(conf,"trace_socket_error_depth", trace_exception_depth);
		
		trace_method_error_stack =conf.getBoolean("trace_method_error_stack", trace_exception_stack);
		trace_method_error_depth =conf.getInt("trace_method_error_depth", trace_exception_depth);
		
		trace_endtx_error_stack =conf.getBoolean("trace_endtx_error_stack", trace_exception_stack);
		trace_endtx_error_depth =conf.getInt("trace_endtx_error_depth", trace_exception_depth);
		
		trace_create_exception_enabled =conf.getBoolean("trace_create_exception_enabled", true);
		trace_create_exception_stack =conf.getBoolean("trace_create_exception_stack", true);
		trace_create_exception_depth =conf.getInt("trace_create_exception_depth", trace_exception_depth);
		
		trace_exception_title_len = conf.getInt("trace_exception_title_len", 128);
		
		ignore_sql_error_code_set=conf.getIntSet("ignore_sql_error_code_set", "", ",");
		 
		debug_sql_nested=conf.getBoolean("debug_sql_nasted", false);
	}

	/**
	 * A non-empty value is split on commas, and each trimmed entry is split on ':'. Only entries
	 * with exactly two parts are kept. Example: "uid:user,x,a:b:c" yields just {"uid","user"}.
	 */
	protected static List<String[]> getTraceExtraByParam(Configure conf, String key, List<String[]> org) {
		String v = conf.getValue(key);
		if(v!=null && v.length()>0){
			StringTokenizer nizer = new StringTokenizer(v, ",");
			ArrayList<String[]> arr = new ArrayList<String[]>();
			while (nizer.hasMoreTokens()) {
				String s = StringUtil.trimEmpty(nizer.nextToken());
				String[] s2 = StringUtil.tokenizer(s, ":");
				if (s2 == null || s2.length != 2)
					continue;
				arr.add(s2);
			}
			// Without a value, an existing empty list is returned as is. A null or non-empty list
			// is replaced by a new empty list, so removing the key clears earlier mappings.
			return arr;
		}else if(org!=null && org.size()<=0){
			
		} else {
			return new ArrayList<String[]>(1);
		}
		return org;
	}

	
	/**
	 * String.replace changes every "profile" in the key, for example debug_profile_zip_interval
	 * becomes debug_trace_zip_interval. The profile lookup becomes the default for the trace
	 * lookup.
	 */
	private static String getValue(Configure conf, String profileKey) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey));
	}

	/**
	 * Same profile-to-trace aliasing for comma-separated sets, with defaultValue used when neither
	 * key is set.
	 */
	private static StringLinkedSet getStringSet(Configure conf, String profileKey,  String defaultValue, String deli) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getStringSet(traceKey, conf.getValue(profileKey, defaultValue), deli);
	}

	/**
	 * Both lookups go through Configure.getIntMustUpZero, with the profile value as the trace
	 * key's default.
	 */
	private static int getIntMustUpZero(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getIntMustUpZero(traceKey, conf.getIntMustUpZero(profileKey, def));
	}

	/**
	 * True only when both spellings are absent.
	 */
	private static boolean hasNotKey(Configure conf, String profileKey) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.hasNotKey(traceKey) && conf.hasNotKey(profileKey);
	}
	private static String getValue(Configure conf, String profileKey,  String def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey, def));
	}

	private static int getInt(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getInt(traceKey, conf.getInt(profileKey, def));
	}
	
	private static boolean getBoolean(Configure conf, String profileKey, boolean def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getBoolean(traceKey, conf.getBoolean(profileKey, def));
	}
}
