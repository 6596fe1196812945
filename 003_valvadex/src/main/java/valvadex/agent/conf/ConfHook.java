/*
 * Holds the instrumentation switches and raw pattern strings as public static fields, which apply
 * overwrites from the configuration. Two lists are rewritten from dotted to slash form when
 * loaded, so they compare directly with internal class names; isBciIgnorePackages scans one of
 * them. getHookSignature reflects over the public static String and primitive fields of this class
 * and two other configuration classes, joins them as name=value lines and hashes that text, so
 * comparing two signatures shows whether any such setting moved. getDumpBase gives a dump
 * directory under the agent home and creates it on demand.
 */
package valvadex.agent.conf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

/**
 * Instrumentation settings. Class lists are comma-separated dotted names ("a.b.C"), method patterns
 * are "pkg.Class.method" items as HookingSet reads them. The ASM classes read these fields in their
 * constructors, so AgentTransformer rebuilds them whenever getHookSignature() changes.
 */
public class ConfHook {

	// ASM groups in AgentTransformer.reload()
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_async = true;
	// embedded modules
	public static boolean _enable_emb_httpc = true;
	public static boolean _enable_emb_tools = true;

	// The log hooks only pass lines on; ConfLogSink decides at run time whether they are sent.
	public static boolean hooklog_enabled = true;
	// Redefines java.lang.Thread, so it is opt-in.
	public static boolean trace_thread_start_enabled = false;
	public static boolean hook_drivermanager_enabled = true;

	public static boolean hook_dump_enabled = false;
	public static boolean debug_hook_error_enabled = false;
	// Slash form ("a/b/C"), matched exactly.
	public static StringSet hook_ignore_classes = new StringSet();
	// Slash-form package prefixes ("com/foo/"), matched with startsWith.
	public static String[] bci_ignore_packages = new String[0];

	public static boolean HttpURLConnection = true;
	public static boolean HttpURLConnection_weblogic = false;
	public static boolean hook_HttpURLConnection_startup_enabled = true;
	public static boolean hook_HttpURLConnection_weblogic_startup_enabled = false;

	// HTTP services
	public static boolean hook_http_enabled = true;
	public static boolean hook_http_default_enabled = true;
	public static String hook_httpservlet_classes = "";
	public static String hook_httpservlet_supers = "";
	public static String hook_http_filters = "";
	public static String hook_service_name_patterns = "";
	public static boolean hook_jsp_enabled = true;

	// non-HTTP services
	public static String hook_service_patterns = "";
	public static String hook_service_supers = "";
	public static String hook_service_interfaces = "";

	// outbound calls
	public static boolean hook_httpc_enabled = true;
	public static String hook_httpc_patterns = "";
	public static String hook_httpc_supers = "";
	public static String hook_httpc_interfaces = "";
	public static boolean hook_httpc_sap3_enabled = false;
	public static String hook_httpc_name_patterns = "";
	public static String hook_httpc_name_supers = "";
	public static String hook_httpc_name_interfaces = "";
	// 0 class, 1 method, 2 first String argument, 10 and above the return value
	public static int hook_httpc_name_mode = 0;
	public static boolean hook_socket_enabled = true;
	public static boolean hook_file_enabled = true;

	// JDBC
	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_dbopen_enabled = true;
	public static boolean hook_db_native_enabled = true;
	public static String hook_jdbc_pstmt_classes = "";
	public static boolean hook_jdbc_pstmt_default_enabled = true;
	public static String hook_jdbc_stmt_classes = "";
	public static boolean hook_jdbc_stmt_default_enabled = true;
	public static String hook_jdbc_rs_classes = "";
	public static boolean hook_jdbc_rs_default_enabled = true;
	public static String hook_jdbc_cstmt_classes = "";
	public static boolean hook_jdbc_cstmt_default_enabled = true;
	public static String hook_connection_open_patterns = "";
	public static boolean hook_connection_open_default_enabled = true;
	public static String hook_connection_close_patterns = "";
	public static boolean hook_connection_close_default_enabled = true;
	public static String hook_connection_native_classes = "";
	public static boolean hook_connection_native_default_enabled = true;
	public static String hook_connection_pool_classes = "";
	public static boolean hook_connection_pool_default_enabled = true;

	// methods
	public static String hook_method_patterns = "";
	public static String hook_method_supers = "";
	public static String hook_method_interfaces = "";
	public static String hook_method_log_patterns = "";
	public static String hook_method_exception_patterns = "";
	public static String hook_debug_method_patterns = "";
	public static String hook_args_patterns = "";
	public static String hook_return_patterns = "";
	public static String hook_constructor_patterns = "";

	// others
	public static String hook_trace_helper_patterns = "";
	public static String hook_trace_helper_start_patterns = "";
	public static String hook_trace_helper_end_patterns = "";
	public static boolean hook_spring_exception_enabled = true;
	public static String hook_custom_leak_open_patterns = "";
	public static String hook_custom_leak_close_patterns = "";
	public static boolean hook_async_enabled = true;
	public static String hook_exception_create_classes = "";
	public static String hook_logcustom_patterns = "";

	/**
	 * Each key is the field's own name, and each default matches the field's initial value, so a
	 * key absent from the configuration puts the field back to what it held at class load. Fields
	 * are assigned one by one with no lock, so code reading them while apply runs can see some new
	 * values and some old ones.
	 */
	public static void apply(Configure conf) {
		// The _enable_asm_* and _enable_emb_* flags are primitive booleans, so they are part of
		// getHookSignature's text, and changing any of them changes the signature.
		_enable_asm_http = conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_httpc = conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_method = conf.getBoolean("_enable_asm_method", true);
		_enable_asm_etc = conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_async = conf.getBoolean("_enable_asm_async", true);
		_enable_emb_httpc = conf.getBoolean("_enable_emb_httpc", true);
		_enable_emb_tools = conf.getBoolean("_enable_emb_tools", true);

		hooklog_enabled = conf.getBoolean("hooklog_enabled", true);
		trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", true);

		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		debug_hook_error_enabled = conf.getBoolean("debug_hook_error_enabled", false);
		// toSlash rewrites the entries of the array that getArray returns, and the result goes
		// into a fresh StringSet assigned in one step, so a transform sees either the whole old
		// set or the whole new one. For example, "com.foo.Bar" becomes "com/foo/Bar".
		hook_ignore_classes = new StringSet(toSlash(conf.getStringSet("hook_ignore_classes", "", ",").getArray()));
		// A prefix is kept as written apart from the dot-to-slash change, so "com.foo" becomes
		// "com/foo" and also matches "com/foobar/X". Ending the entry with a dot, as in
		// "com.foo.", gives "com/foo/" and limits the match to that package.
		bci_ignore_packages = toSlash(conf.getStringSet("bci_ignore_packages", "", ",").getArray());

		HttpURLConnection = conf.getBoolean("HttpURLConnection", true);
		HttpURLConnection_weblogic = conf.getBoolean("HttpURLConnection_weblogic", false);
		hook_HttpURLConnection_startup_enabled = conf.getBoolean("hook_HttpURLConnection_startup_enabled", true);
		hook_HttpURLConnection_weblogic_startup_enabled = conf.getBoolean("hook_HttpURLConnection_weblogic_startup_enabled", false);

		hook_http_enabled = conf.getBoolean("hook_http_enabled", true);
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
		// Pattern settings are stored as raw strings and parsed only by their readers. Because
		// they are Strings they feed getHookSignature, so editing any list changes the signature.
		hook_httpservlet_classes = conf.getValue("hook_httpservlet_classes", "");
		hook_httpservlet_supers = conf.getValue("hook_httpservlet_supers", "");
		hook_http_filters = conf.getValue("hook_http_filters", "");
		hook_service_name_patterns = conf.getValue("hook_service_name_patterns", "");
		hook_jsp_enabled = conf.getBoolean("hook_jsp_enabled", true);

		hook_service_patterns = conf.getValue("hook_service_patterns", "");
		hook_service_supers = conf.getValue("hook_service_supers", "");
		hook_service_interfaces = conf.getValue("hook_service_interfaces", "");

		hook_httpc_enabled = conf.getBoolean("hook_httpc_enabled", true);
		hook_httpc_patterns = conf.getValue("hook_httpc_patterns", "");
		hook_httpc_supers = conf.getValue("hook_httpc_supers", "");
		hook_httpc_interfaces = conf.getValue("hook_httpc_interfaces", "");
		hook_httpc_sap3_enabled = conf.getBoolean("hook_httpc_sap3_enabled", false);
		hook_httpc_name_patterns = conf.getValue("hook_httpc_name_patterns", "");
		hook_httpc_name_supers = conf.getValue("hook_httpc_name_supers", "");
		hook_httpc_name_interfaces = conf.getValue("hook_httpc_name_interfaces", "");
		// Read as a plain int with no range check, so a value outside those in the field comment
		// is stored as given.
		hook_httpc_name_mode = conf.getInt("hook_httpc_name_mode", 0);
		hook_socket_enabled = conf.getBoolean("hook_socket_enabled", true);
		hook_file_enabled = conf.getBoolean("hook_file_enabled", true);

		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", true);
		hook_dbopen_enabled = conf.getBoolean("hook_dbopen_enabled", true);
		hook_db_native_enabled = conf.getBoolean("hook_db_native_enabled", true);
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_pstmt_default_enabled = conf.getBoolean("hook_jdbc_pstmt_default_enabled", true);
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", true);
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", true);
		hook_jdbc_cstmt_classes = conf.getValue("hook_jdbc_cstmt_classes", "");
		hook_jdbc_cstmt_default_enabled = conf.getBoolean("hook_jdbc_cstmt_default_enabled", true);
		hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");
		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);
		hook_connection_close_patterns = conf.getValue("hook_connection_close_patterns", "");
		hook_connection_close_default_enabled = conf.getBoolean("hook_connection_close_default_enabled", true);
		hook_connection_native_classes = conf.getValue("hook_connection_native_classes", "");
		hook_connection_native_default_enabled = conf.getBoolean("hook_connection_native_default_enabled", true);
		hook_connection_pool_classes = conf.getValue("hook_connection_pool_classes", "");
		hook_connection_pool_default_enabled = conf.getBoolean("hook_connection_pool_default_enabled", true);

		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_supers = conf.getValue("hook_method_supers", "");
		hook_method_interfaces = conf.getValue("hook_method_interfaces", "");
		hook_method_log_patterns = conf.getValue("hook_method_log_patterns", "");
		hook_method_exception_patterns = conf.getValue("hook_method_exception_patterns", "");
		hook_debug_method_patterns = conf.getValue("hook_debug_method_patterns", "");
		hook_args_patterns = conf.getValue("hook_args_patterns", "");
		hook_return_patterns = conf.getValue("hook_return_patterns", "");
		hook_constructor_patterns = conf.getValue("hook_constructor_patterns", "");

		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_trace_helper_start_patterns = conf.getValue("hook_trace_helper_start_patterns", "");
		hook_trace_helper_end_patterns = conf.getValue("hook_trace_helper_end_patterns", "");
		hook_spring_exception_enabled = conf.getBoolean("hook_spring_exception_enabled", true);
		hook_custom_leak_open_patterns = conf.getValue("hook_custom_leak_open_patterns", "");
		hook_custom_leak_close_patterns = conf.getValue("hook_custom_leak_close_patterns", "");
		hook_async_enabled = conf.getBoolean("hook_async_enabled", true);
		hook_exception_create_classes = conf.getValue("hook_exception_create_classes", "");
		hook_logcustom_patterns = conf.getValue("hook_logcustom_patterns", "");
	}

	/**
	 * Replaces every '.' with '/' in place and returns the same array it was given; an empty array
	 * comes back unchanged, and a null entry would raise NullPointerException.
	 */
	private static String[] toSlash(String[] names) {
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].replace('.', '/');
		}
		return names;
	}

	/**
	 * Each call checks the directory and, when it is missing, creates it along with any missing
	 * parents. A dump directory deleted while the agent runs is therefore created again on the
	 * next call.
	 */
	public static File getDumpBase() {
		File dir = new File(Configure.getHomeDir(), "dump");
		if (dir.exists() == false) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Scans the prefixes in their configured order and returns at the first match. slashName must
	 * be in slash form: for example, "com/foo/Bar" matches the prefix "com/foo/". With no prefixes
	 * configured the result is false.
	 */
	public static boolean isBciIgnorePackages(String slashName) {
		// The field is read once into a local, so an apply that swaps the array during the scan
		// cannot change the array being looped over.
		String[] packages = bci_ignore_packages;
		for (int i = 0; i < packages.length; i++) {
			if (slashName.startsWith(packages[i]))
				return true;
		}
		return false;
	}

	/**
	 * Hash of every String and primitive setting of ConfHook, ConfMethodStat and ConfCollection,
	 * the classes the ASM constructors read. It is computed on each call because ConfWeaving and
	 * ConfMethodStat are applied after ConfHook. hook_ignore_classes and bci_ignore_packages are
	 * left out: they are read on every transform and need no rebuild.
	 */
	public static int getHookSignature() {
		// 2048 is only the starting capacity; the builder grows as far as the settings text needs.
		StringBuilder sb = new StringBuilder(2048);
		// The order of these three calls is part of the hashed text, so reordering them changes
		// the signature even when no setting has changed.
		appendSettings(sb, ConfHook.class);
		appendSettings(sb, ConfMethodStat.class);
		appendSettings(sb, ConfCollection.class);
		// Only the hash is kept, so callers compare numbers, not texts. For example, turning
		// hook_jsp_enabled from true to false changes the line "hook_jsp_enabled=true" into
		// "hook_jsp_enabled=false", and with it the hashed text.
		return sb.toString().hashCode();
	}

	/**
	 * Appends one "name=value" line for each public static field of c whose type is primitive or
	 * String. StringSet, array and instance fields are skipped, which is how hook_ignore_classes
	 * and bci_ignore_packages stay out of the signature.
	 */
	private static void appendSettings(StringBuilder sb, Class<?> c) {
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			int m = f.getModifiers();
			// An instance field would need an object rather than null for f.get. A non-public
			// field would fail with IllegalAccessException, since setAccessible is never called.
			if (Modifier.isStatic(m) == false || Modifier.isPublic(m) == false)
				continue;
			// Wrapper types such as Boolean are not primitive, so a field declared with one would
			// be skipped as well.
			if (f.getType().isPrimitive() == false && f.getType() != String.class)
				continue;
			try {
				// f.get(null) boxes primitives, and StringBuilder prints a null String as "null",
				// so a String field holding null still adds a line. A field that cannot be read
				// adds nothing, and the exception is dropped.
				sb.append(f.getName()).append('=').append(f.get(null)).append('\n');
			} catch (IllegalAccessException e) {
			}
		}
	}
}
