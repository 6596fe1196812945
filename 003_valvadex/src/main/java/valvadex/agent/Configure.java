/*
 * Keeps the agent's process-wide settings as public fields and keeps them in step with a
 * properties file. The single daemon instance made by getInstance calls reload every five seconds.
 * reload reads the file only when its modification time or BaseConfig.filetime has changed, merges
 * it through BaseConfig and ConfigValueUtil into property, and then apply copies each key into a
 * typed field with its default before passing the same instance to the group Conf classes. The
 * typed getters read property through getValue and fall back to the given default when a key is
 * absent or cannot be parsed, and threads that need settings before the first apply can block in
 * waitForInit.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.HttpCallStatusErrorMode;
import valvadex.agent.conf.StatusErrorMode;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.agent.conf.util.ConfBaseClientThread;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.service.WebMethod;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.LongIntLinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/*****************************************************************
 프로세스 단위 설정값 저장 클래스
 각 설정 적용은 그룹별 Conf 클래스에서 담당한다.
*****************************************************************/

public class Configure extends Thread {

	public static long PCODE;
	public static int OID;
	public static boolean TCP_SESSION_ALLOWED = false;
	// 환경변수 POD_NAME 또는 PODNAME 값
	public static String POD_NAME;
	/**
	 * Filled once by the static block from the OKIND environment variable; apply uses it as the
	 * default for valvadex.okind, ahead of the POD_NAME fallback.
	 */
	private static String ENV_OKIND;
	public static boolean NO_DROP_PACK = false;
	// Configure 초기화까지 다른 스레드를 대기시키기 위함
	private volatile boolean CONFIG_INITED;


	/**
	 * Lazily creates the single instance, loads the configuration and starts it as a daemon
	 * thread, so it never keeps the JVM alive. Synchronized so that concurrent first callers cannot
	 * start two reload threads.
	 */
	public static final synchronized Configure getInstance() {
		// The constructor loads nothing, so reload runs here before start; by the time the thread
		// runs, property and every field already reflect the file, and each caller of getInstance
		// gets a loaded instance.
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	static {
		// Read once at class load. Any Throwable, such as a SecurityException from System.getenv,
		// is swallowed and leaves POD_NAME and ENV_OKIND null, the same result as on Java 1.5,
		// where the environment is not read at all.
		try {
			if (!SystemUtil.IS_JAVA_1_5) { // java 1.5은 지원하지 않는다.
				Map<String, String> m = System.getenv();
				if (m != null) {
					POD_NAME = m.get("POD_NAME");
					// POD_NAME wins over PODNAME; the second is read only when the first is
					// absent.
					if (POD_NAME == null) {
						POD_NAME = m.get("PODNAME");
					}
					ENV_OKIND = m.get("OKIND");
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Assigned only inside the synchronized getInstance, so every later caller gets this same
	 * object.
	 */
	private static Configure instance = null;
	/**
	 * Derived in apply: OKIND and ONODE are HashUtil hashes of the two names, and 0 when the name
	 * is null or empty.
	 */
	public int OKIND;
	public String OKIND_NAME;
	public int ONODE;
	public String ONODE_NAME;
	public boolean VALVADEX_MICRO_ENABLED;
	
	/**
	 * Neither constructor reads the file or starts the thread; getKeyValueInfo uses this one to
	 * get a Configure whose fields hold only their declared initial values.
	 */
	Configure() {
	}

	public Configure(boolean lazy) {
	}

	/**
	 * Modification time seen at the last load. -1 differs from the 0 that File.lastModified gives
	 * for a missing file, so the first reload always applies, even when there is no file.
	 */
	private long last_load_time = -1;

	/**
	 * BaseConfig.filetime seen at the last load; a change there triggers a reload even when the
	 * local file is untouched.
	 */
	private long last_base_time = 0;

	/**
	 * Replaced with a new object by each applied reload rather than edited, and every getter reads
	 * through it.
	 */
	public Properties property = new Properties();

	/**
	 * The polling loop in run continues while this is true.
	 */
	private boolean running = true;

	/**
	 * Polls every 5000 ms, sleeping first because getInstance has already loaded once. Any
	 * Throwable from reload is dropped, so one bad file or failing Conf class does not end the
	 * thread, and the next change is tried on the next cycle.
	 */
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Cached by getPropertyFile; home stays "." until a valvadex.home system property is found.
	 */
	File propFile = null;
	String home = ".";

	/**
	 * The path is resolved again while home is still "." so that a valvadex.home system property set
	 * after the first call is still picked up. Once home differs from ".", the cached File is
	 * kept.
	 */
	public File getPropertyFile() {
		if (propFile == null || ".".equals(home)) {
			home = System.getProperty("valvadex.home", ".");
			String s = System.getProperty("valvadex.config", "valvadex.conf");
			propFile = new File(home, s.trim());
		}
		return propFile;
	}

	/**
	 * Synchronized so the polling thread and any other caller cannot apply two loads at once. It
	 * returns false without reading when neither timestamp has changed. Both timestamps are stored
	 * before the read, so a file that fails to parse is not read again until it changes.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();
		if (file.lastModified() == last_load_time && BaseConfig.filetime == last_base_time)
			return false;

		last_load_time = file.lastModified();
		last_base_time = BaseConfig.filetime;

		Properties temp = new Properties();
		// A missing or unreadable file leaves temp empty, and the load still goes on, so apply
		// runs on whatever the merge below yields.
		if (file.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				temp.load(in);
			} catch (Exception e) {
				// A parse error is printed, and whatever temp holds at that point is still merged
				// and applied.
				e.printStackTrace();
			} finally {
				FileUtil.close(in);
			}
		}
		// With no BaseConfig property, the file contents alone go to
		// ConfigValueUtil.replaceSysProp; otherwise BaseConfig.create first combines them. Either
		// way the result becomes the new property object.
		if (BaseConfig.property == null) {
			property = ConfigValueUtil.replaceSysProp(temp);
		} else {
			temp = BaseConfig.create(temp);
			property = ConfigValueUtil.replaceSysProp(temp);
		}
		// apply must follow the replacement of property, since every getter reads from it. The
		// confbase_enabled tested next is therefore this load's value, and ConfObserver.run is
		// called after the fields are updated.
		apply();
		// confbase 설정되어 있다면 Sub thread 실행하여 서버에 연결한다.
		if(confbase_enabled) {
			ConfBaseClientThread.getInstance();
		}
		
		ConfObserver.run();
		
		
		return true;
	}

	/**
	 * Returns at once when an earlier apply has already read shutdown as true. From then on, later
	 * edits to the file change nothing, not even shutdown itself, for the life of this instance.
	 */
	private void apply() {
		if(shutdown) {
			return;
		}
		shutdown = getBoolean("shutdown", false);
		// "enabled" takes priority over "valvadex.enabled". Shutdown forces enabled to false, and
		// enabled in turn gates the feature flags that follow.
		enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));

		// The accesskey key takes precedence and license is the fallback; accessKeyHash is 0 when
		// neither is present.
		accessKey = getValue("accesskey", getValue("license"));
		accessKeyHash = accessKey == null ? 0 : HashUtil.accessKeyHash64(accessKey);

		transaction_enabled = enabled && getBoolean("transaction_enabled", true);
		sql_enabled = enabled && getBoolean("sql_enabled", true);
		// Unlike its neighbours, jdbc_url_enabled is not gated by enabled.
		jdbc_url_enabled = getBoolean("jdbc_url_enabled", true);
		httpc_enabled = enabled && getBoolean("httpc_enabled", true);
		remote_enabled = enabled && getBoolean("remote_enabled", true);
		counter_enabled = enabled && getBoolean("counter_enabled", true);
		// Integer division rounds the level down to a multiple of 128: 200 gives 128, 300 gives
		// 256 and 100 gives 0.
		cypher_level = getInt("cypher_level", 128);
		cypher_level = (cypher_level / 128) * 128;

		try {
			// Falls back from valvadex.okind to the OKIND env var, then to POD_NAME cut at its last
			// "-". For example, "api-7f9c" becomes "api". An empty or missing name gives OKIND 0.
			OKIND_NAME = getValue("valvadex.okind", ENV_OKIND!=null?ENV_OKIND:cutOut(POD_NAME, "-")); 
			OKIND = StringUtil.isEmpty(OKIND_NAME)?0:HashUtil.hash(OKIND_NAME);
			
			ONODE_NAME = getValue("valvadex.onode");
			// Node name resolution order: valvadex.onode, then the NODE_NAME env var, then NODE_IP.
			// Failures inside this block leave the earlier values unchanged.
			if(ONODE_NAME == null) {
				ONODE_NAME = System.getenv("NODE_NAME");
			}
			if(ONODE_NAME == null) {
				ONODE_NAME = System.getenv("NODE_IP");
			}
			ONODE = StringUtil.isEmpty(ONODE_NAME)?0:HashUtil.hash(ONODE_NAME);
		} catch ( Throwable t ) {}
		
		// Kubernetes mode defaults to true whenever a pod name was found in the environment, and
		// the micro flag defaults to that result; both can still be forced by their own keys.
		boolean kube = getBoolean("valvadex.kubernetes.enabled",POD_NAME !=null);
		VALVADEX_MICRO_ENABLED = getBoolean("valvadex.micro.enabled", kube);

		trace_transaction_name_header_key = getValue("trace_transaction_name_header_key", null);
		trace_transaction_name_key = getValue("trace_transaction_name_key");
		// True when either the header key or the plain key is non-empty.
		_has_transaction_name_key = StringUtil.isNotEmpty(trace_transaction_name_header_key)
				|| StringUtil.isNotEmpty(trace_transaction_name_key);

		
		// Must be read before setStaticContents further down, which builds the lookup set from
		// this string.
		web_static_content_extensions = getValue("web_static_content_extensions", DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS);

		trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
		trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", true);
		trace_background_socket_enabled = getBoolean("trace_background_socket_enabled", true);

		trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);

		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);
		trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		trace_dbc_close_enabled = getBoolean("trace_dbc_close_enabled", false);
		trace_dbc_hash_method_enabled = getBoolean("trace_dbc_hash_method_enabled", false);
		trace_dbc_append_classname_enabled = getBoolean("trace_dbc_append_classname_enabled", false);
		// The default follows the value just read for trace_dbc_append_classname_enabled, so
		// setting only that key also turns this one on.
		trace_connection_native_enabled = getBoolean("trace_connection_native_enabled", trace_dbc_append_classname_enabled);
		
 		trace_dbc_wrap_enabled = getBoolean("trace_dbc_wrap_enabled", false);
		trace_stmt_wrap_enabled = getBoolean("trace_stmt_wrap_enabled", false);
		// Prepared and callable statement wrapping default to the plain statement setting read one
		// line above.
		trace_pstmt_wrap_enabled = getBoolean("trace_pstmt_wrap_enabled", trace_stmt_wrap_enabled);
		trace_cstmt_wrap_enabled = getBoolean("trace_cstmt_wrap_enabled", trace_stmt_wrap_enabled);
		trace_rs_wrap_enabled = getBoolean("trace_rs_wrap_enabled",false);
	
		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", false);
		trace_httpc_normalize_urls = getValue("trace_httpc_normalize_urls", "");
		trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", false);
		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);
		// A comma list, trimmed, with blanks dropped, turned into an array; an unset key gives a
		// zero-length array.
		trace_httpc_normalize_prefix = getStringSet("trace_httpc_normalize_prefix", "", ",").getArray();


		trace_normalize_urls = getValue("trace_normalize_urls", "");
		trace_normalize_prefix = getStringSet("trace_normalize_prefix", "", ",").getArray();
		trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);
		trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", true);
		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", true);
		trace_normalize_urls_reset = getInt("trace_normalize_urls_reset", 0);
		trace_auto_normalize_base_context = StringUtil.trimEmpty(getValue("trace_auto_normalize_base_context", ""));
		// A one-character value such as "/" does not count; two or more characters are needed to
		// set the flag.
		if (trace_auto_normalize_base_context.length() > 1) {
			_is_trace_auto_normalize_base_context = true;
		} else {
			_is_trace_auto_normalize_base_context = false;
		}
		trace_component_enabled = getBoolean("trace_component_enabled", true);
		trace_component_reset = getInt("trace_component_reset", 0);

		// Each comma-separated URL is stored as its HashUtil.hash, so a lookup must hash the URL
		// the same way.
		trace_ignore_url_set = toHashSet("trace_ignore_url_set", "");
		trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
		_has_trace_ignore_url_prefix = StringUtil.isNotEmpty(trace_ignore_url_prefix);
		
		trace_ignore_speed_meter_url_set = toHashSet("trace_ignore_speed_meter_url_set", "");
		trace_ignore_speed_meter_url_prefix = getValue("trace_ignore_speed_meter_url_prefix", "");
		_has_trace_ignore_speed_meter_url_set = trace_ignore_speed_meter_url_set.size() > 0;
		_has_trace_ignore_speed_meter_url_prefix = StringUtil.isNotEmpty(trace_ignore_speed_meter_url_prefix);

		
		object_name = getValue("object_name");

		StringLinkedSet set = toStringSet(getValue("valvadex.server.host", "127.0.0.1"), "/,");
		valvadex_server_port = getInt("valvadex.server.port", 6600);

		if (set == null || set.size() == 0)
			valvadex_server_host = new String[] { "127.0.0.1" };
		else
			valvadex_server_host = set.getArray();

		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 30000);
		auto_oname_so_timeout = getInt("auto_oname_so_timeout", 8000);
		time_sync_enabled = getBoolean("time_sync_enabled", true);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 3600000L);
		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		net_send_queue1_size = getInt("net_send_queue1_size", 128);
		net_send_queue2_size = getInt("net_send_queue2_size", 256);
		// Both send queues are raised to at least 10: 4 becomes 10, and 128 stays 128.
		if (net_send_queue1_size < 10)
			net_send_queue1_size = 10;
		if (net_send_queue2_size < 10)
			net_send_queue2_size = 10;

		// service_name_index is read only in mode 4 and is clamped to at least 0; in any other
		// mode it keeps whatever value an earlier load gave it.
		this.service_name_mode = ServiceNameMode.getMode(getValue("service_name_mode", "classmethod"));
		if(this.service_name_mode == 4) {
			this.service_name_index = Math.max(0, getInt("service_name_index", 0));
		}
        trace_http_client_ip_header_key = getValue("trace_http_client_ip_header_key", "x-forwarded-for");
        has_client_ip_header_key = StringUtil.isNotEmpty(trace_http_client_ip_header_key);
        thread_dump_enabled = getBoolean("thread_dump_enabled", false);
        thread_dump_interval = getLong("thread_dump_interval", 3600000L);
        thread_dump_cpu = getInt("thread_dump_cpu", -1);
        thread_dump_actx = getInt("thread_dump_actx", 300);
		// Rounded down to a multiple of 5000 ms: 12000 becomes 10000 and 7000 becomes 5000.
		// Anything under 5000, negatives included, yields 0 or less and is reset to 5000.
		this._counter_interval = (getInt("_counter_interval", 5000) / 5000) * 5000;
		if (this._counter_interval <= 0)
			this._counter_interval = 5000;
		this.encrypt_level = getInt("encrypt_level", 2);
		this.boot_redefine_size = getInt("boot_redefine_size", 100);
		setStaticContents();
		counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
		counter_procfd_enabled = getBoolean("counter_procfd_enabled", true);
		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);
		text_reset = getInt("text_reset", 0);
		text_queue_size = getInt("text_queue_size", 200);
		text_zip_enabled = getBoolean("text_zip_enabled", true);

		plugin_reload_interval = getInt("plugin_reload_interval", 20000);
		// Floor of 3000 ms, so 1000 becomes 3000.
		if (plugin_reload_interval < 3000) {
			plugin_reload_interval = 3000;
		}
		plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);
		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		// Read from the key auto_oname_ver, not auto_oname_reset.
		auto_oname_reset = getInt("auto_oname_ver", 0);
		valvadex_name_reset = getInt("valvadex_name_reset", 0);
		error_snap_enabled = getBoolean("error_snap_enabled", true);
		
		transaction_status_error_enable = getBoolean("transaction_status_error_enable", true);
		{
			// Only "info" in any letter case, or "2", selects TX_STATUS_INFO; any other value,
			// unset included, gives TX_STATUS_NORMAL.
			String mode = getValue("transaction_status_mode", "");
			if ("info".equalsIgnoreCase(mode) || "2".equals(mode)) {
				transaction_status_error_mode = StatusErrorMode.TX_STATUS_INFO;
			} else {
				transaction_status_error_mode = StatusErrorMode.TX_STATUS_NORMAL;
			}
		}
		status_ignore = getIntSet("status_ignore", "", ",");
		// The previous map is passed in so that an unset key clears it in place and a parse
		// failure keeps it.
		status_ignore_set = load_status_ignore_set("status_ignore_set", status_ignore_set);

		status_alert_ignore = getIntSet("status_alert_ignore", "", ",");
		status_alert_ignore_set = load_status_ignore_set("status_alert_ignore_set", status_alert_ignore_set);

		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		{
			String mode = getValue("httpc_status_mode", "");
			// Here "info" must be lower case and the numeric form is "1", unlike the transaction
			// mode above.
			if ("info".equals(mode) || "1".equals(mode)) {
				httpc_status_error_mode = HttpCallStatusErrorMode.HTTPC_STATUS_INFO;
			} else {
				httpc_status_error_mode = HttpCallStatusErrorMode.HTTPC_STATUS_NORMAL;
			}
		}

		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");
		httpc_status_alert_ignore = getIntSet("httpc_status_alert_ignore", "", ",");

		httpc_status_url_ignore_set = load_status_ignore_set("httpc_status_url_ignore_set", httpc_status_url_ignore_set);
		// Each _has flag records whether its map ended up non-empty after this load.
		_has_httpc_status_url_ignore_set = httpc_status_url_ignore_set.size() > 0;

		httpc_status_url_alert_ignore_set = load_status_ignore_set("httpc_status_url_alert_ignore_set",
				httpc_status_url_alert_ignore_set);
		_has_httpc_status_url_alert_ignore_set = httpc_status_url_alert_ignore_set.size() > 0;

		httpc_status_host_ignore_set = load_status_ignore_set("httpc_status_host_ignore_set",
				httpc_status_host_ignore_set);
		_has_httpc_status_host_ignore_set = httpc_status_host_ignore_set.size() > 0;

		attach_pstmt_enabled = getBoolean("attach_pstmt_enabled", true);
		cache_pstmt_size = getInt("cache_pstmt_size", 500);
		
		_enable_boot_scan = getBoolean("_enable_boot_scan", true);
		_enable_boot_file = getBoolean("_enable_boot_file", true);
		
		recursive_max = getInt("recursive_max", 1000000);
		recursive_event_interval = getLong("recursive_event_interval", 30000L);
		
		heap_event_percent = getInt("heap_event_percent", 90);
		heap_event_duration = getInt("heap_event_duration", 30000);
		heap_event_interval = getLong("heap_event_interval", 300000);
		heap_event_enabled = getBoolean("heap_event_enabled", false);
		heap_event_action = getValue("heap_event_action", "");
		
		dbc_dup_event_enabled = getBoolean("dbc_dup_event_enabled", false);
		dbc_dup_event_fullstack_enabled = getBoolean("dbc_dup_event_fullstack_enabled", false);

		exception_enabled = getBoolean("exception.enabled", false);
		exception_status_code_enable = getBoolean("exception_status_code_enable", false);

		trace_useragent_enabled = getBoolean("trace_useragent_enabled", true);
		trace_referer_enabled = getBoolean("trace_referer_enabled", false);

		dbpool_ignore_method = getStringSet("dbpool_ignore_method","", ",");	
		
		ignore_http_method = getStringSet("ignore_http_method","PATCH,OPTIONS,HEAD,TRACE", ",");
		// Keeps only the listed methods that WebMethod.names maps to a non-zero value; see
		// getIgnoreHttpMethodMap.
		_ignore_http_method = getIgnoreHttpMethodMap(ignore_http_method, WebMethod.names);
		
		// trace_cpu_enabled only supplies the default for the endpoint flag, and the step flag is
		// forced off whenever the endpoint flag is off. With trace_cpu_enabled=false and nothing
		// else set, both end up false. The malloc flags below follow the same pattern with false
		// defaults.
		boolean trace_cpu_enabled = getBoolean("trace_cpu_enabled",true);   // default true
		this.trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled",  trace_cpu_enabled);
		this.trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled",  true) && trace_cpu_endpoint_enabled;
		
		boolean trace_malloc_enabled = getBoolean("trace_malloc_enabled", false);  // default false
		this.trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled",  trace_malloc_enabled);
		this.trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled",  false) && trace_malloc_endpoint_enabled;
		
		// Exception names are stored by String.hashCode, not HashUtil.hash, and are not trimmed;
		// see getStringHashCodeSet.
		biz_exceptions = getStringHashCodeSet("biz_exceptions", "", ",");
		_enable_biz_exceptions = biz_exceptions != null && biz_exceptions.size() > 0;
		
		biz_exceptions_status = getBizExceptionStatus("biz_exceptions_status");
		_enable_biz_exceptions_status = biz_exceptions_status != null && biz_exceptions_status.size() > 0;
		
		ignore_exceptions = getStringHashCodeSet("ignore_exceptions", "", ",");
		_enable_ignore_exceptions = ignore_exceptions != null && ignore_exceptions.size() > 0;
		String ignExPtr = getValue("ignore_exception_pattern"); 
			ignore_exception_pattern = StringUtil.isNotEmpty(ignExPtr) ? new StrMatch(ignExPtr) : null;
		// Ignoring is enabled by either the name list or a non-empty ignore_exception_pattern.
		_enable_ignore_exceptions = _enable_ignore_exceptions || StringUtil.isNotEmpty(ignExPtr);
		// Emptied on every applied load, whereas ignoreExTxMap is cleared only when the tx pattern
		// text changes.
		ignoreExceptionMap.clear();
		update_ignore_exception_tx_pattern("ignore_exception_tx_pattern");
		
		stacklog_socket_port =  getInt("stacklog_socket_port", 0);
		
		
		
		jmx_threadpool_enabled = getBoolean("jmx_threadpool_enabled", false);
		jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "Catalina:type=Executor,*");
		// An empty object name forces the JMX thread pool feature off, even when
		// jmx_threadpool_enabled is true.
		if(StringUtil.isEmpty(jmx_threadpool_objectname)) {
			jmx_threadpool_enabled = false;
		}
		
		jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "activeCount");
		jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "queueSize");
		jmx_threadpool_detail_enabled = getBoolean("jmx_threadpool_detail_enabled", true);
		
		auto_thread_kill_enabled = getBoolean("auto_thread_kill_enabled", false);
		auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
		auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", true);
		auto_thread_kill_event_interval = getInt("auto_thread_kill_event_interval", 1000);
		auto_thread_kill_domain = getStringHashSet("auto_thread_kill_domain", "", ",");
		tx_active_timeout = getLong("tx_active_timeout", 0);
		
		long_active_alert_limit = getLong("long_active_alert_limit", 0L);
		long_active_alert_interval = getLong("long_active_alert_interval", 30000L);
		ignore_long_active = getStringHashSet("ignore_long_active", "", ",");
		
		heapdump_enabled = getBoolean("heapdump_enabled", false);
		
		http_request_encoding = getValue("http_request_encoding");
		_has_request_encoding = StringUtil.isNotEmpty(http_request_encoding);
		
		sql_dbc_meter_enabled = getBoolean("sql_dbc_meter_enabled", true);
		httpc_host_meter_enabled = getBoolean("httpc_host_meter_enabled", true);
		tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", true);
		
		actx_meter_enabled = getBoolean("actx_meter_enabled", true);
		actx_slice_meter_enabled = getBoolean("actx_slice_meter_enabled", true);
		too_many_actx_alert_enabled = getBoolean("too_many_actx_alert_enabled", false);
		too_many_actx_alert_silent_time = getInt("too_many_actx_alert_silent_time", 30000);
		too_many_actx_alert_count = getInt("too_many_actx_alert_count", 50);
		// Clamped to at least 1, so 0 or a negative value becomes 1.
		if(too_many_actx_alert_count < 1) too_many_actx_alert_count = 1;
		too_many_actx_alert_msg_url_count = getInt("too_many_actx_alert_msg_url_count", 5);
		too_many_actx_alert_over_time = getInt("too_many_actx_alert_over_time", 30000);
		
		tx_caller_meter_pkind_enabled = getBoolean("tx_caller_meter_pkind_enabled", true);		
		// Defaults to the value just read for tx_caller_meter_pkind_enabled.
		actx_meter_pkind_enabled = getBoolean("actx_meter_pkind_enabled", tx_caller_meter_pkind_enabled);
		
		 jdbc_edb_multi_url_enabled = getBoolean("jdbc_edb_multi_url_enabled", false);
		
		// 사용자 설정 기능
		confbase_enabled = getBoolean("confbase_enabled", false);
		// These are read together with confbase_enabled, before reload decides whether to start
		// ConfBaseClientThread.
		confbase_id = getValue("confbase_id", "");
		confbase_host = getValue("confbase_host", "");
		confbase_port = getInt("confbase_port", 6800);

		// kubernets(hub) server 실제 접속하는 host	
		master_agent_host = getValue("master_agent_host", "valvadex-master-agent.valvadex-monitoring");
		master_agent_port = getInt("master_agent_port", 6600);

		kube_agent_connect_enabled = getBoolean("kube_agent_connect_enabled", false);
		
				
		bizmon_enabled = getBoolean("bizmon_enabled", false);
		
		trace_socket_timeout_enabled = getBoolean("trace_socket_timeout_enabled", false);
		log_overflow_enabled = getBoolean("log_overflow_enabled", true);
		
		boot_wait_time = getInt("boot_wait_time", 20000);
		was_init_wait_time = getInt("was_init_wait_time", 30000);
	
		actx_origin_url_enabled = getBoolean("actx_origin_url_enabled", false);
		
		view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		
		http_query_max_length = getInt("http_query_max_length", 256);
		active_http_query_enabled = getBoolean("active_http_query_enabled", true);

		sql_param_max = getInt("sql_param_max", 128);
		sql_param_separator = getValue("sql_param_separator", ",");
		
		boot_scan_wait_time = getLong("boot_scan_wait_time", 180000 );
		
		// Fixed at 1000 on every load; no key sets it.
		trace_attach_link_max =  1000;
		sql_dbc_hash_max = getInt("sql_dbc_hash_max", 1001);
		
		agent_env_jvm_enabled = getBoolean("agent_env_jvm_enabled", true);
		agent_env_system_enabled = getBoolean("agent_env_system_enabled", true);
		// The whole value is lower-cased before it is split on commas, so every stored key is
		// lower case.
		agent_env_ignore_keys = new StringSet(StringUtil.tokenizer(getValue("agent_env_ignore_keys", "").toLowerCase(), ","));
		
		exception_alert_enabled = getBoolean("exception_alert_enabled", false);
		// The service and HTTP-call alerts default to exception_alert_enabled; the three JDBC
		// alert flags do not, and default to false.
		exception_alert_service_enabled = getBoolean("exception_alert_service_enabled", exception_alert_enabled);
		exception_alert_httpc_enabled = getBoolean("exception_alert_httpc_enabled", exception_alert_enabled);
		exception_alert_jdbc_enabled = getBoolean("exception_alert_jdbc_enabled", false);
		exception_alert_jdbc_sql_enabled = getBoolean("exception_alert_jdbc_sql_enabled", false);
		exception_alert_jdbc_stack_enabled = getBoolean("exception_alert_jdbc_stack_enabled", false);
		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 5);
		exception_alert_stack_size = getInt("exception_alert_stack_size", 50);
		exception_alert_silent_time = getLong("exception_alert_silent_time", 300000);
		exception_alert_ignore_reset_time = getLong("exception_alert_ignore_reset_time", 300000);
		// The older key status_error_alert_enabled is read first and serves only as the default,
		// so the newer key wins when both are set: old true with new false gives false.
		exception_alert_status_error_enabled = getBoolean("status_error_alert_enabled", false);
		exception_alert_status_error_enabled = getBoolean("exception_alert_status_error_enabled", exception_alert_status_error_enabled); //이름 통일 exception_alert_status_error_enabled 
		
		custom_task_jarfile = getValue("custom_task_jarfile");
		custom_task_enabled = getBoolean("custom_task_enabled", true);
		timecheck_print_enabled = getBoolean("timecheck_print_enabled", true);
		// Read from the key service_metrics_spike_enabled.
		tps_avg30_enabled = getBoolean("service_metrics_spike_enabled", false);
		
		trace_stmt_leak_enabled = getBoolean("trace_stmt_leak_enabled", false);
		trace_stmt_leak_fullstack_enabled = getBoolean("trace_stmt_leak_fullstack_enabled", false);
		trace_dbc_leak_enabled = getBoolean("trace_dbc_leak_enabled", false);
		trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		
		trace_stmt_sql_enabled = getBoolean("trace_stmt_sql_enabled", true);
		trace_pstmt_sql_enabled = getBoolean("trace_pstmt_sql_enabled", true);
		
		hitview_enabled = getBoolean("hitview_enabled", false);
		cap_string_length = getInt("cap_string_length", 80);
		cap_string_cut_first_length = getInt("cap_string_cut_first_length", 0);
		cap_erase_ansi_enabled = getBoolean("cap_erase_ansi_enabled", false);
		trace_thread_id_enabled = getBoolean("trace_thread_id_enabled", false);
				
		// The group Conf classes run in this fixed order, each receiving this instance after every
		// field above holds its value for this load.
		ConfApdex.apply(this);
		ConfDebug.apply(this);
		ConfDiskUsage.apply(this);
		ConfCollection.apply(this);
		ConfHook.apply(this);
		ConfLog.apply(this);
		ConfMethodStat.apply(this);
		ConfMTrace.apply(this);
		ConfPerfX.apply(this);
		ConfPool.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfLogSink.apply(this);
		ConfWeaving.apply(this);
		ReqLogConf.apply(this);
		ConfVersion.apply(this);
		ConfAgentTags.apply(this);
		ConfFastPerf.apply(this);
		ConfTrace.apply(this);
		ConfActiveStack.apply(this);
		ConfDBC.apply(this);
		
		// Set last and volatile, so a thread leaving waitForInit sees every field written above;
		// nothing in this class resets it to false.
		CONFIG_INITED = true;
		
	}

	/**
	 * Parses entries such as "java.io.IOException:500&503" into a map from
	 * "java.io.IOException".hashCode() to the set {500, 503}. Items with no ':' after their first
	 * character, or with an empty value, are skipped, and repeated names add to one set through
	 * intern. An unset key, an empty list or any Throwable returns the shared static empty map
	 * instead of a new one.
	 */
	private IntKeyLinkedMap<IntSet> getBizExceptionStatus(String key) {
		if(getValue(key) == null) {
			return empty;
		}
		try {

			StringLinkedSet strSet = getStringSet(key, "", ",");
			if (strSet.size() > 0) {
				IntKeyLinkedMap<IntSet> tmp = new IntKeyLinkedMap<IntSet>() {
					protected IntSet create(int key) {
						return new IntSet();
					}
				};
				StringEnumer en = strSet.elements();
				while (en.hasMoreElements()) {
					String item = en.nextString();
					if (item.indexOf(':') > 0) {
						String[] keyv = StringUtil.divKeyValue(item, ":");
						String v = StringUtil.trim(keyv[1]);
						if (v.length() > 0) {
							IntSet intSet = tmp.intern(keyv[0].hashCode());
							String[] statusSet = StringUtil.tokenizer(v,"&");
							for(int i=0; i < statusSet.length ; i ++ ) {
								intSet.put(CastUtil.cint(statusSet[i]));
							}
						}
					}
				}
				return tmp;
			}
			return empty;
		} catch (Throwable t) {
			return empty;
		}
	}

	/**
	 * Shared by every call that finds nothing, so one object serves as the empty result.
	 */
	static IntKeyLinkedMap<IntSet> empty = new IntKeyLinkedMap<IntSet>();

	protected void update_ignore_exception_tx_pattern(String key) {
		String new_value = getValue(key, "");
		// 동일한 설정에 대해 다시 정보를 읽어들이는 것 방지
		if (_old_ig_ex_tx_ptr.equals(new_value))
			return;
		
		_old_ig_ex_tx_ptr = new_value;
		StringLinkedSet strSet = getStringSet(key, "", ",");
		if (strSet.size() > 0) {
			IntKeyLinkedMap<List<StrMatch>> tmp = new IntKeyLinkedMap<List<StrMatch>>() {
				protected List<StrMatch> create(int key) {
					return new ArrayList<StrMatch>();
				}
			};
			StringEnumer en = strSet.elements();
			while (en.hasMoreElements()) {
				String item = en.nextString();

				if (item.indexOf(':') > 0) {
					String[] keyv = StringUtil.divKeyValue(item, ":");
					String v = StringUtil.trim(keyv[1]);
					if (v.length() > 0) {
						tmp.intern(keyv[0].hashCode()).add(new StrMatch(v));
					}
				}
			}
			ignore_exception_tx_pattern = tmp;
		} else {
			ignore_exception_tx_pattern.clear();
		}
		_enable_ignore_exception_tx = ignore_exception_tx_pattern.size() > 0;
		ignoreExTxMap.clear();
	}

	/**
	 * Maps any value of 0 or below to Integer.MAX_VALUE, so 0 and -5 both give 2147483647 while 30
	 * stays 30; an unparsable value uses def and then the same rule.
	 */
	public int getIntMustUpZero(String key, int def) {
		int v = getInt(key, def);
		return v > 0 ? v : Integer.MAX_VALUE;
	}

	// status_ignore_set, status_alert_ignore_set, httpc_status_url_ignore_set,
	// httpc_status_url_alert_ignore_set, httpc_status_host_ignore_set
	private IntKeyLinkedMap<IntSet> load_status_ignore_set(String key, IntKeyLinkedMap<IntSet> org) {
		String val = getValue(key);
		if (val == null || val.length() == 0) {
			org.clear();
			return org;
		}
		try {
			IntKeyLinkedMap<IntSet> set = new IntKeyLinkedMap<IntSet>() {
				protected IntSet create(int key) {
					return new IntSet();
				}
			};
			String[] urlStatList = StringUtil.tokenizer(val, ",");
			for (String line : urlStatList) {
				String ss[] = StringUtil.divKeyValue(line, ":");
				if (ss.length == 2) {
					String urlOrHost = ss[0];
					int code = CastUtil.cint(ss[1]);
					if (code > 0 && urlOrHost.length() > 0) {
						set.intern(code).put(HashUtil.hash(urlOrHost));
					}
				}
			}
			return set;
		} catch (Throwable t) {
			return org;
		}
	}

	/**
	 * Returns the text before the last delim, so "web-x-1" gives "web-x". A null val stays null,
	 * and a val with no delim, or with delim only at index 0, gives null.
	 */
	private String cutOut(String val, String delim) {
		if (val == null) {
			return val;
		}
		try {
			int x = val.lastIndexOf(delim);
			if (x <= 0) {
				return null;
			}
			return val.substring(0, x);
		} catch (Throwable e) {
			return val;
		}
	}

	/**
	 * Sleeps in 5 ms steps until the first apply has finished, and returns at once on any later
	 * call. Interrupts are swallowed and waiting continues.
	 */
	public void waitForInit() {
		while (!CONFIG_INITED) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Builds a new map holding only those names from set whose value in map is non-zero, copying
	 * that value across; a name whose lookup gives 0 is left out.
	 */
	public StringIntMap getIgnoreHttpMethodMap(StringLinkedSet set, StringIntMap map) {
		StringIntMap r = new StringIntMap();
		String[] str = set.getArray();
        for (int i = 0; i < str.length; i++) {
            int val = map.get(str[i]);
            if(val != 0) {
            	r.put(str[i], val);
            }
        }
		return r;
	}

	/**
	 * Splits the value, or defaultValue, on deli, trims each part and drops empty ones, so "a, ,b"
	 * gives a and b. A Throwable ends parsing and returns what was collected so far; the result is
	 * never null.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);

			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable e) {
		}
		return set;
	}

	/**
	 * Same parsing as getStringSet, but on a value already in hand rather than a key.
	 */
	public StringLinkedSet toStringSet(String value, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(value, deli);

			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable e) {
		}
		return set;
	}

	/**
	 * An unset or empty value gives a zero-length array; otherwise each trimmed, non-empty part
	 * becomes a StrMatch.
	 */
	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		if (v == null || v.length() == 0)
			return new StrMatch[0];

		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(new StrMatch(x));
					}
				}
			}
		} catch (Throwable e) {
		}
		return set.getArray(new StrMatch[set.size()]);
	}

	private static final String DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS = "js, htm, html, gif, png, jpg, css, swf, ico";

	public String web_static_content_extensions = DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS;

	/**
	 * Splits on ',' and trims, so the default "js, htm, ..." yields js, htm and so on. Entries
	 * keep their letter case, and the default ones have no leading dot. The field is swapped for a
	 * new set rather than emptied in place.
	 */
	private void setStaticContents() {
		Set<String> tmp = new HashSet<String>();
		String[] s = StringUtil.split(web_static_content_extensions, ',');
		for (int i = 0; s != null && i < s.length; i++) {
			String ss = s[i].trim();
			if (ss.length() > 0)
				tmp.add(ss);
		}
		this.static_contents = tmp;
	}

	/**
	 * Hashes each trimmed, non-empty part with HashUtil.hash; a part that throws is skipped rather
	 * than ending the loop.
	 */
	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(HashUtil.hash(x));
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Exact, case-sensitive lookup in the set built by setStaticContents.
	 */
	public boolean isStaticContents(String content) {
		return static_contents.contains(content);
	}

	private Set<String> static_contents = new HashSet<String>();

	/**
	 * Every typed getter reads through here, so each value is passed through StringUtil.trim
	 * before parsing.
	 */
	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	/**
	 * Checks the raw key in property without reading its value, so a key present with an empty
	 * value still counts.
	 */
	public boolean hasKey(String key) {
		return property.containsKey(key);
	}

	public boolean hasNotKey(String key) {
		return !hasKey(key);
	}

	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * Returns the first character of the trimmed value, or def when the value is null or empty.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));

		return s == null || s.length() == 0 ? def : s.charAt(0);
	}

	/**
	 * An unset key and text that Integer.parseInt rejects, such as "5s" or "3.0", both give def.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Raises the result to at least min on both paths: value -3 with min 0 gives 0, and an
	 * unparsable value gives max(def, min).
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null) {
				return Math.max(Integer.parseInt(v), min);
			}
		} catch (Exception e) {
		}
		return Math.max(def, min);
	}

	/**
	 * Parses each trimmed part as an int and skips parts that fail, so "404, x,500" gives {404,
	 * 500}.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					{
						set.put(Integer.parseInt(StringUtil.trimToEmpty(x)));
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Hashes each trimmed part with HashUtil.hash and leaves out any result of 0; a part that
	 * throws is skipped.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					{
						int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
						if (xx != 0)
							set.put(xx);
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Uses String.hashCode on the raw parts without trimming, so " Ex" and "Ex" give different
	 * codes. A Throwable stops the loop and keeps what was already added.
	 */
	public IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].hashCode());
			}
		} catch (Exception e) {
		}
		return set;
	}

	public float getFloat(String key, float def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Float.parseFloat(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * As with getInt, an unset or unparsable value gives def; text with a suffix, such as
	 * "3600000L", is unparsable.
	 */
	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so a set value such as
	 * "yes" or "1" gives false, not def; def is used only when the key is unset.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	
	/**
	 * Reads the whole property file as text in the platform default charset; any failure, a
	 * missing file included, gives null.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the property file with text in the platform default charset and returns false on
	 * any failure, a null text included. The change is applied by the next reload that sees the
	 * new modification time.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}
	/**
	 * Field names left out of getKeyValueInfo; property holds the raw Properties rather than a
	 * setting.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>(); 
	static {
		ignoreSet.add("property");
	}
	/**
	 * Builds three parallel lists, key, value and default, with one row for each key of the map
	 * that ConfigValueUtil.getConfigDefault returns for a fresh, unloaded Configure, in that map's
	 * order. The value column comes from the same call on this instance, so a key present only in
	 * the current map is not listed.
	 */
	public MapValue getKeyValueInfo() {
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);
		MapValue m = new MapValue();
	
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");
		
		StringEnumer enu = defMap.keys();
		while(enu.hasMoreElements()) {
			String key = enu.nextString();
			if(ignoreSet.contains(key))
				continue;
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}

	public boolean _enable_boot_scan = true;
	public boolean _enable_boot_file = true;
	
	public boolean shutdown = false;
	public boolean enabled = true;
	public String accessKey = "";
	public long accessKeyHash = 0;
	
	public boolean transaction_enabled = true;
	public boolean sql_enabled = true;
	public boolean jdbc_url_enabled = true;
	public boolean httpc_enabled = true;
	public boolean remote_enabled = true;
	public boolean counter_enabled = true;
	public int cypher_level = 128;

	public int encrypt_level = 2;
	public int _counter_interval = 5000;

	public String object_name = null;
	public String[] valvadex_server_host = new String[] { "127.0.0.1" };

	/**
	 * Start index for rotation, 0 or 1 depending on the clock at construction.
	 */
	private int inx = (int) (System.currentTimeMillis() % 2);

	/**
	 * Advances inx before reading, so with three hosts and inx 1 this call returns hosts[2] and
	 * the next returns hosts[0]. A null or empty array gives 127.0.0.1.
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;
		if (hosts == null || hosts.length == 0) {
			return "127.0.0.1";
		}
		try {
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
			return hosts[0];
		}
	}

	/**
	 * Reads valvadex.home on every call, whereas getPropertyFile keeps its cached home once that
	 * differs from ".".
	 */
	public static String getHomeDir() {
		return System.getProperty("valvadex.home", ".");
	}

	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 30000;

	public int tcp_connection_timeout = 5000;

	public int net_send_max_bytes = 5 * 1024 * 1024;

	public int auto_oname_so_timeout = 8000;

	public int net_send_queue1_size = 128;

	public int net_send_queue2_size = 256;

	public boolean trace_auto_transaction_enabled = false;

	public boolean trace_auto_transaction_backstack_enabled = true;

	// background thread(indirect-thread)의 소켓 생성 및 송수신을 추적할것인지 설정
	public boolean trace_background_socket_enabled = true;

	public boolean _has_transaction_name_key = false;

	public String trace_transaction_name_header_key;
	public String trace_transaction_name_key;
	
	public int trace_error_callstack_depth = 50;

	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;
	public String trace_http_client_ip_header_key = "x-forwarded-for";
	public boolean has_client_ip_header_key = false;
	public boolean trace_dbc_append_classname_enabled = false;
	/**
	 * Field initializers run in declaration order, so this copies false from the line above at
	 * construction; apply sets the loaded value.
	 */
	public boolean trace_connection_native_enabled = trace_dbc_append_classname_enabled;
	public boolean trace_dbc_close_enabled = false;
	public boolean trace_dbc_hash_method_enabled = false;
	public boolean trace_dbc_leak_enabled = false;
	public boolean trace_dbc_leak_fullstack_enabled = false;
	public boolean trace_stmt_leak_enabled = false;
	public boolean trace_stmt_leak_fullstack_enabled = false;
	public boolean trace_stmt_sql_enabled = true;
	public boolean trace_pstmt_sql_enabled = true;
	public boolean trace_dbc_wrap_enabled = false;
	public boolean trace_stmt_wrap_enabled = false;
	/**
	 * Both copy false from trace_stmt_wrap_enabled at construction; apply later defaults them to
	 * the loaded value of that flag.
	 */
	public boolean trace_pstmt_wrap_enabled = trace_stmt_wrap_enabled;
	public boolean trace_cstmt_wrap_enabled = trace_stmt_wrap_enabled;
	public boolean trace_rs_wrap_enabled = false;
	
	public boolean httpc_hostport_enabled = false;
	public String trace_httpc_normalize_urls = "";
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = false;
	public String[] trace_httpc_normalize_prefix = new String[0];

	public String trace_normalize_urls = "";
	public String[] trace_normalize_prefix = new String[0];
	public int trace_normalize_urls_reset = 0;
	public boolean trace_normalize_enabled = true;
	public boolean trace_auto_normalize_enabled = true;
	public boolean trace_sql_normalize_enabled = true;
	
	public String trace_auto_normalize_base_context = "";
	public boolean _is_trace_auto_normalize_base_context = false;
	
	public boolean trace_component_enabled = true;
	public int trace_component_reset = 0;

	public IntSet trace_ignore_url_set = new IntSet();
	public boolean _is_trace_ignore_url_prefix = false;
	public String trace_ignore_url_prefix = null;
	public boolean _has_trace_ignore_url_prefix = false;

	public IntSet trace_ignore_speed_meter_url_set = new IntSet();
	public String trace_ignore_speed_meter_url_prefix = null;
	public boolean _has_trace_ignore_speed_meter_url_set = false;
	public boolean _has_trace_ignore_speed_meter_url_prefix = false;
	
	
	public int service_name_mode = 0;
	public int service_name_index = 0;

	public boolean thread_dump_enabled = false;
	public long thread_dump_interval = 3600 * 1000L;
	public int thread_dump_cpu = -1;
	public int thread_dump_actx = 300;

	public int boot_redefine_size = 100;
	public boolean counter_procfd_enabled = true;
	public boolean counter_netstat_enabled = false;
	public boolean time_sync_enabled = true;
	public long time_sync_interval_ms = 3600L * 1000L;

	public boolean detect_deadlock_enabled = false;

	public int text_reset = 0;
	public int text_queue_size = 200;
	public boolean text_zip_enabled = true;

	public int plugin_reload_interval = 20000;
	public boolean plugin_access_jarfiles = false;

	
	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;
	public int valvadex_name_reset = 0;

	public boolean error_snap_enabled = true;

	public boolean transaction_status_error_enable = true;
	public byte transaction_status_error_mode = StatusErrorMode.TX_STATUS_NORMAL;
	
	public IntSet status_ignore = new IntSet();
	/**
	 * Maps a status code to a set of HashUtil URL hashes, rebuilt or cleared by
	 * load_status_ignore_set on each applied load.
	 */
	public IntKeyLinkedMap<IntSet> status_ignore_set = new IntKeyLinkedMap<>();

	public IntSet status_alert_ignore = new IntSet();
	public IntKeyLinkedMap<IntSet> status_alert_ignore_set = new IntKeyLinkedMap<>();

	public boolean httpc_status_error_enable = true;
	public byte httpc_status_error_mode = HttpCallStatusErrorMode.HTTPC_STATUS_NORMAL;
	
	public IntSet httpc_status_ignore = new IntSet();
	public IntSet httpc_status_alert_ignore = new IntSet();

	public IntKeyLinkedMap<IntSet> httpc_status_url_ignore_set = new IntKeyLinkedMap<>();
	public boolean _has_httpc_status_url_ignore_set = false;

	public IntKeyLinkedMap<IntSet> httpc_status_url_alert_ignore_set = new IntKeyLinkedMap<>();
	public boolean _has_httpc_status_url_alert_ignore_set = false;

	public IntKeyLinkedMap<IntSet> httpc_status_host_ignore_set = new IntKeyLinkedMap<>();
	public boolean _has_httpc_status_host_ignore_set = false;

	public boolean attach_pstmt_enabled = true;
	public int cache_pstmt_size = 500;
	
	public int recursive_max = 1000000;
	public long recursive_event_interval = 30000L;
	
	public int heap_event_percent = 90;
	public int heap_event_duration = 30000;
	public long heap_event_interval = 300000;
	public boolean heap_event_enabled = false;
	public String heap_event_action = null;

	public boolean exception_enabled = false;
	public boolean exception_status_code_enable = false;

	public boolean trace_referer_enabled = false;
	public boolean trace_useragent_enabled = true;
	public boolean dbc_dup_event_enabled = false;
	public boolean dbc_dup_event_fullstack_enabled = false;
	
	public boolean trace_cpu_endpoint_enabled = true;
	public boolean trace_cpu_step_enabled = true;
	public boolean trace_malloc_endpoint_enabled = false;
	public boolean trace_malloc_step_enabled = false;
	
	public StringLinkedSet dbpool_ignore_method = new StringLinkedSet();
	public StringLinkedSet ignore_http_method = new StringLinkedSet();
	public StringIntMap _ignore_http_method = new StringIntMap();
	
	public IntKeyLinkedMap<IntSet> biz_exceptions_status = new IntKeyLinkedMap<>();
	public boolean _enable_biz_exceptions_status = false;
	
	public IntSet biz_exceptions = new IntSet();
	public boolean _enable_biz_exceptions = false;
	/**
	 * Capped at 1000 entries through setMax, and cleared on every applied load.
	 */
	public IntIntLinkedMap ignoreExceptionMap = new IntIntLinkedMap().setMax(1000);
	
	public IntSet ignore_exceptions = new IntSet();
	public StrMatch ignore_exception_pattern = null;
	
	public boolean _enable_ignore_exceptions = false;
	/**
	 * Last raw text of ignore_exception_tx_pattern; when the same text comes again,
	 * update_ignore_exception_tx_pattern does not parse it again.
	 */
	public String _old_ig_ex_tx_ptr = "";
	/**
	 * Capped at 1000 entries, and cleared only when the ignore_exception_tx_pattern text changes.
	 */
	public LongIntLinkedMap ignoreExTxMap = new LongIntLinkedMap().setMax(1000);
	
	/**
	 * Maps the String.hashCode of an exception name to its list of StrMatch patterns.
	 */
	public IntKeyLinkedMap<List<StrMatch>> ignore_exception_tx_pattern = new IntKeyLinkedMap<>();
	
	public boolean _enable_ignore_exception_tx = false;
	
	public int stacklog_socket_port = 0;

	public boolean jmx_threadpool_enabled = false;
	public String jmx_threadpool_objectname = "Catalina:type=Executor,*";
	public String jmx_threadpool_atter_activecount = "activeCount";
	public String jmx_threadpool_atter_queuesize = "queueSize";
	public boolean jmx_threadpool_detail_enabled = true;
	
	public boolean auto_thread_kill_enabled = false;
	public int auto_thread_kill_elapsed = 0;
	public boolean auto_thread_kill_warning_enabled = true;
	public int auto_thread_kill_event_interval = 1000;
	public IntSet auto_thread_kill_domain = new IntSet();
	public long tx_active_timeout = 0;
	
	public long long_active_alert_limit = 0;
	public long long_active_alert_interval = 30000L;
	public IntSet ignore_long_active = new IntSet();
	
	public boolean heapdump_enabled = false;
	
	public String http_request_encoding = null;
	public boolean _has_request_encoding = false;
	
	public boolean tx_caller_meter_enabled = true;
	public boolean sql_dbc_meter_enabled = true;
	public boolean httpc_host_meter_enabled = true;
	
	public boolean actx_meter_enabled = true;
	public boolean actx_slice_meter_enabled = true;
	public boolean too_many_actx_alert_enabled = false;
	public int too_many_actx_alert_silent_time = 30000; 
	public int too_many_actx_alert_count = 50; 
	public int too_many_actx_alert_msg_url_count = 5; 
	public int too_many_actx_alert_over_time = 30000; 
	
	public boolean tx_caller_meter_pkind_enabled = true;
	public boolean actx_meter_pkind_enabled = true;
	
	public boolean jdbc_edb_multi_url_enabled = false;
	
	public boolean confbase_enabled = false;
	public String confbase_id= "";
	public String confbase_host ="";
	public int confbase_port = 6800;
	
	public String master_agent_host = "valvadex-master-agent";
	public int master_agent_port = 6600;

	//kube_agent_connect_enabled:  kube agent를 통해서 접속하는지 설정
	public boolean kube_agent_connect_enabled = false;
	
	public boolean bizmon_enabled = false;

	public boolean trace_socket_timeout_enabled = false;
	public boolean log_overflow_enabled = true;
	
	public long boot_wait_time = 20000L;
	
	public long was_init_wait_time = 30000L;
	
	public boolean actx_origin_url_enabled = false;
	
	public boolean view_class_detail_enabled = false;
	
	public int http_query_max_length = 256;
	
	public boolean active_http_query_enabled = true;
	
	public int sql_param_max = 128;
	
	public String sql_param_separator = ",";
	
	public int sql_dbc_hash_max = 1001;
	
	public long boot_scan_wait_time = 180000L;
	
	public int trace_attach_link_max = 1000;

	public boolean agent_env_jvm_enabled=true;
	public boolean agent_env_system_enabled=true;
	public StringSet agent_env_ignore_keys = new StringSet();
	
	
	public boolean exception_alert_enabled=false;
	/**
	 * Both copy false from exception_alert_enabled at construction; apply defaults them to its
	 * loaded value.
	 */
	public boolean exception_alert_httpc_enabled = exception_alert_enabled;
	public boolean exception_alert_service_enabled = exception_alert_enabled;
	public boolean exception_alert_jdbc_enabled = false;
	public boolean exception_alert_jdbc_sql_enabled = false;
	public boolean exception_alert_jdbc_stack_enabled = false;
	
	public int exception_alert_buffer_size = 5;
	public int exception_alert_stack_size = 50;
	
	public long exception_alert_silent_time = 300000;
	public boolean exception_alert_status_error_enabled = false;
	public long exception_alert_ignore_reset_time = 300000;
	
	public String custom_task_jarfile = null;
	public boolean custom_task_enabled = true;
	public boolean timecheck_print_enabled = true;
	
	public boolean tps_avg30_enabled = false;
	
	public boolean hitview_enabled = false;
	
	public int cap_string_length = 80;
	public int cap_string_cut_first_length = 0;
	public boolean cap_erase_ansi_enabled = false;
	public boolean trace_thread_id_enabled = false;
	
}
