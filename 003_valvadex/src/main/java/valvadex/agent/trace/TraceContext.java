package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

/**
 * State of one traced transaction (or of a child/branch of one) while it runs on a thread.
 */
public class TraceContext {

	/**
	 * Request attribute that marks a request already traced, so a forward or include through the
	 * same servlet chain does not start a second transaction.
	 */
	private static final String ACTIVATED_ATTR = "valvadex.trace.ctx";

	private static final Configure conf = Configure.getInstance();

	public TraceContext(int mode) {
		// The mode picks the step collector; any value other than 2 to 4 gives the normal one.
		switch (mode) {
		case 2:
			profile = new ProfileCircularCollector();
			break;
		case 3:
			profile = new ProfileLargeCollector(this);
			break;
		case 4:
			profile = new ProfileSplitTxCollector(this);
			break;
		default:
			profile = new ProfileNormalCollector();
		}
		// The thresholds are copied at the start, so a config change does not affect a running
		// transaction.
		trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
		trace_active_transaction_red_time = conf.trace_active_transaction_red_time;
	}

	public IProfileCollector profile;

	public long txid;
	public Thread thread;
	public boolean closed;
	public boolean asyncForwarded;

	public long startTime;
	public long endTime;
	public int elapsed;
	/**
	 * Set through resetStartTime(int): the time offset of a child within its parent.
	 */
	public int parentOffsetTime;
	public MethodStepX childStartStep;

	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;

	// service and HTTP request
	public String service_name;
	public int service_hash;
	public String origin_url;
	public boolean isStaticContents;
	public Request request;
	public Response response;
	public int status;
	public StringBuffer http_url;
	public String http_method;
	public String http_query;
	public String http_content_type;
	public String http_host;
	public int http_host_hash;
	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public int remoteIp;
	public long wclientId;
	public int referer;
	public int userAgent;
	public String userAgentString;
	public String login;
	public String custid;
	public HttpLog reqlog;
	public MapValue fields;

	// errors and leaks
	public Throwable exception;
	public ErrorArg error;
	/**
	 * Only one error stack is profiled per transaction; see errorStack.
	 */
	public boolean hasErrorStack;
	/** The last exception ExceptionCreateASM recorded, so that it is recorded once. */
	public Throwable lastCreatedException;
	public IntKeyMap unclosedConnMap;
	public IntKeyMap unclosedStmtMap;
	public int customLeak;

	// resources and counters
	public long start_cpu;
	public long start_malloc;
	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int dbc_time;
	public int httpc_count;
	public int httpc_time;
	public int method_count;
	public int method_time;

	// outgoing call, socket and file state
	public int active_httpc_hash;
	public String httpc_url;
	public String httpc_host;
	public String httpc_update_name;
	public int httpc_port;
	public int httpc_host_hash;
	public int httpc_stime;
	public boolean socket_connecting;
	public boolean disable_file_trace;

	// JDBC state: the statement running now
	public SqlStepX sql;
	public boolean db_opening;
	public boolean jdbc_stmt_loading_sid;
	// the session of the connection last opened (db_sid_conn: its hash key) while it is open, for
	// command 46
	public SID db_sid;
	public String db_type;
	public int db_sid_conn;

	// multi-tier trace
	public long mtid;
	public boolean mtid_build_checked;
	public int mdepth;
	public long mcaller_txid;
	public long mcaller_stepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public int mcaller_spec;
	public int mcaller_url;

	public void activate(long txid, Request req, Response res) {
		this.txid = txid;
		this.request = req;
		this.response = res;
		// The context is put on the request only when the container supports attributes; otherwise
		// isActivated(Request) is always false.
		if (req != null && req.isSupportAttr()) {
			req.setAttribute(ACTIVATED_ATTR, this);
		}
	}

	public static boolean isActivated(Request req) {
		if (req == null || req.isSupportAttr() == false) {
			return false;
		}
		Object o = req.getAttribute(ACTIVATED_ATTR);
		// A closed context left on the request does not count, so such a request is traced again.
		return o instanceof TraceContext && ((TraceContext) o).closed == false;
	}

	public static boolean isActivated(TraceContext ctx) {
		return ctx != null && ctx.closed == false;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	public void close() {
		// This only marks the context closed; reset frees the references.
		closed = true;
	}

	public boolean isAsyncForwarded() {
		return asyncForwarded;
	}

	/**
	 * Drops what the request logs do not read (they may still hold this context), so a finished
	 * context keeps no steps, request objects or thread alive.
	 */
	public void reset() {
		// Later profile.add calls reach FakeCollector instead of failing on null.
		profile = FakeCollector.instance;
		childStartStep = null;
		request = null;
		response = null;
		thread = null;
		sql = null;
		exception = null;
		unclosedConnMap = null;
		unclosedStmtMap = null;
	}

	public void resetStartTime() {
		startTime = DateUtil.currentTime();
	}

	public void resetStartTime(int offset) {
		parentOffsetTime = offset;
		startTime = DateUtil.currentTime();
	}

	public int getElapsedTime() {
		// Milliseconds in an int, which holds about 24.8 days.
		return (int) (DateUtil.currentTime() - startTime);
	}

	public void setExtraField(String key, Value value) {
		// Created on first use; null means there are no extra fields.
		if (fields == null) {
			fields = new MapValue();
		}
		fields.put(key, value);
	}

	public void customTrace(String custid) {
		this.custid = custid;
	}

	/**
	 * Adds the error and its first depth stack lines as a message step.
	 */
	public void profile(Throwable thr, int depth) {
		String title = thr.getClass().getName();
		MessageStep step = new MessageStep();
		step.start_time = getElapsedTime();
		step.hash = HashUtil.hash(title);
		// The class name is the hash text; the message and the stack go in desc.
		DataTextAgent.MESSAGE.add(step.hash, title);

		StringBuilder sb = new StringBuilder();
		if (thr.getMessage() != null) {
			sb.append(StringUtil.limiting(thr.getMessage(), ConfTrace.trace_exception_title_len));
		}
		StackTraceElement[] stack = thr.getStackTrace();
		// A depth of 5 on 40 frames gives 5 lines plus "... 35 more".
		int n = Math.min(depth, stack.length);
		for (int i = 0; i < n; i++) {
			// A newline goes only between parts, so a null message leaves no blank first line.
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append("\tat ").append(stack[i]);
		}
		if (n < stack.length) {
			sb.append("\n\t... ").append(stack.length - n).append(" more");
		}
		step.desc = sb.toString();
		profile.add(step);
	}

	public void handleEndTxErrorStack(Throwable thr) {
		if (thr == null) {
			return;
		}
		// The first exception is kept; later ones are only profiled, and only while no stack has
		// been profiled yet.
		if (exception == null) {
			exception = thr;
		}
		errorStack(thr, ConfTrace.trace_endtx_error_stack, ConfTrace.trace_endtx_error_depth);
	}

	public void handleMethodErrorStack(Throwable thr) {
		errorStack(thr, ConfTrace.trace_method_error_stack, ConfTrace.trace_method_error_depth);
	}

	public void handleSqlErrorStack(Throwable thr) {
		errorStack(thr, ConfTrace.trace_sql_error_stack, ConfTrace.trace_sql_error_depth);
	}

	public void handleHttpcErrorStack(Throwable thr) {
		errorStack(thr, ConfTrace.trace_httpc_error_stack, ConfTrace.trace_httpc_error_depth);
	}

	public void handleSocketErrorStack(Throwable thr) {
		errorStack(thr, ConfTrace.trace_socket_error_stack, ConfTrace.trace_socket_error_depth);
	}

	/**
	 * At most one error stack is profiled per transaction: the first one enabled for its kind.
	 */
	private void errorStack(Throwable thr, boolean enabled, int depth) {
		// hasErrorStack is set only when a stack was profiled, so a disabled kind does not use up
		// the one slot.
		if (thr != null && enabled && hasErrorStack == false) {
			profile(thr, depth);
			hasErrorStack = true;
		}
	}

	// multi-tier trace headers: comma-separated decimal fields

	private static String poid;

	public static String transferPOID() {
		// poid is static and shared by all contexts; it is built on first use.
		if (poid == null) {
			updatePOID();
		}
		return poid;
	}

	/**
	 * Rebuilds this agent's "pcode,okind,oid" caller value; the identity may change after boot.
	 */
	public static void updatePOID() {
		// PCODE and OID are read statically from Configure; OKIND is read from the instance.
		poid = Configure.PCODE + "," + conf.OKIND + "," + Configure.OID;
	}

	public void setCallerPOID(String value) {
		String[] v = StringUtil.split(value, ',');
		// Fewer than three fields are ignored. A bad number keeps the fields already parsed:
		// "12,x,3" sets only mcaller_pcode.
		if (v.length < 3) {
			return;
		}
		try {
			mcaller_pcode = Long.parseLong(v[0].trim());
			mcaller_okind = Integer.parseInt(v[1].trim());
			mcaller_oid = Integer.parseInt(v[2].trim());
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * The caller header is "mtid,mdepth,txid,stepId" as the caller wrote it; this side is one level
	 * deeper.
	 */
	public String transferMTID_CALLERTX(long stepId) {
		// Writes this side's own mdepth; the receiver adds one.
		return mtid + "," + mdepth + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] v = StringUtil.split(value, ',');
		if (v.length < 4) {
			return;
		}
		// All four fields are parsed before any is assigned, so a bad field changes nothing.
		try {
			long id = Long.parseLong(v[0].trim());
			int depth = Integer.parseInt(v[1].trim());
			long callerTxid = Long.parseLong(v[2].trim());
			long callerStepId = Long.parseLong(v[3].trim());
			mtid = id;
			// A caller at depth 2 makes this side 3.
			mdepth = depth + 1;
			mcaller_txid = callerTxid;
			mcaller_stepId = callerStepId;
			// The caller's id is kept: no new one is built for this side.
			if (id != 0) {
				mtid_build_checked = true;
			}
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * "specHash,url": the caller's mtrace_spec hash and its service name, cut to
	 * mtrace_send_url_length.
	 */
	public String transferSPEC_URL1() {
		return ConfMTrace.mtrace_spec_hash + "," + StringUtil.limiting(service_name, ConfMTrace.mtrace_send_url_length);
	}

	public void setTransferSPEC_URL1(String value) {
		// value must not be null. It is split at the first comma, so the URL may itself contain
		// commas.
		int x = value.indexOf(',');
		if (x < 0) {
			return;
		}
		try {
			mcaller_spec = Integer.parseInt(value.substring(0, x).trim());
		} catch (NumberFormatException e) {
			return;
		}
		String url = value.substring(x + 1);
		if (url.length() > 0) {
			// The hash is of the URL as received, already cut by the caller. An empty URL leaves
			// mcaller_url unchanged.
			mcaller_url = HashUtil.hash(url);
		}
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}
}
