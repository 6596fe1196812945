/*
 * Drives the agent's per-transaction tracing for HTTP requests, plain service calls and work
 * handed to other threads. A start method builds a TraceContext, registers it with
 * TraceContextManager and fills in the service name, client identity and request details. An end
 * method closes that context, sorts out the single error to report, builds a TxRecord, feeds the
 * meters and timing sender, and ships a ProfilePack. Child and branch contexts share the parent's
 * txid, and their steps and counters are merged back into the parent when they end. Each start
 * must be paired with an end on the same context, because TraceContextManager holds it until
 * end(txid) runs.
 */
package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.StatusErrorMode;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.RejectUtil;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.io.DataInputX;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.file.ReqLogThread;
import valvadex.reqlog.sink.ReqLogSinkThread;
import valvadex.util.AnsiPrint;
import valvadex.util.BitUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class TxTrace {
	protected static Configure conf = Configure.getInstance();

	/**
	 * Maps keys to contexts through weak references, so an entry does not keep a finished context
	 * alive; the map's size is capped at trace_attach_link_max when the class loads.
	 */
	public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>()
			.setMax(conf.trace_attach_link_max);

	/**
	 * Renames the transaction running on the current thread, changing both the name and its hash;
	 * a null name or a thread with no context leaves everything as it was.
	 */
	public void service(String name) {
		if (name == null) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
		}
	}

	/**
	 * Returns null, with nothing registered, when tracing is off, when the sampler declines, or
	 * when the request already carries an active context. That last check stops nested filters or
	 * servlets from opening a second transaction for one request. Plugins run only for non-static
	 * requests, and any failure is logged and turned into a null result.
	 */
	public static TraceContext startHttpTx(Request req, Response res) {
		if (conf.transaction_enabled == false) {
			return null;
		}
		if (ConfTrace.trace_sampling_enabled) {
			if (!TraceSamplingManager.traceOk()) {
				return null;
			}
		}
		try {
			if (TraceContext.isActivated(req)) {
				return null;
			}
			TraceContext ctx = _httpStartRealTx(req, res);
			if (ctx == null) {
				return null;
			}
			// Gives the transaction a fallback name if nothing upstream set one.
			if (ctx.service_name == null) {
				ctx.service_name = "Non-URI";
			}
			if (ctx.isStaticContents == false) {
				PluginHttpServiceStart.process(ctx, req, res);
			}
			return ctx;
		} catch (Throwable t) {
			Logger.println("A118", 10, "fail to deploy ", t);
		}
		return null;
	}

	private static MeterService meter = MeterService.getInstance();

	/**
	 * Counts the arrival before any filtering, so a URL dropped by the speed-meter ignore lists is
	 * still counted as an arrival but is never registered. A URL on the plain ignore lists, or one
	 * that is static content or uses an ignored method, is registered and returned with
	 * isStaticContents set. The caller must still end that context, and the end path then only
	 * removes it.
	 */
	private static TraceContext _httpStartRealTx(Request request, Response response) {
		meter.arrival += 1;

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);

		ctx.activate(KeyGen.next(), request, response);

		// Both speed-meter checks run before TraceContextManager.start, so a null return here
		// leaves no context for anyone to end.
		if (conf._has_trace_ignore_speed_meter_url_set) {
			setServiceNameFromURI(ctx, request);
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			if (conf.trace_ignore_speed_meter_url_set.contains(ctx.service_hash)) {
				return null;
			}
		}
		if (conf._has_trace_ignore_speed_meter_url_prefix) {
			setServiceNameFromURI(ctx, request);
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			if (IgnoreSpeedMeterUrlCheck.isIgnoreSpeedMeterUrl(ctx.service_hash, ctx.service_name)) {
				return null;
			}
		}

		// The thread, start time and CPU/allocation baselines are set here so the end path can
		// take differences on the same thread.
		ctx.thread = Thread.currentThread();

		ctx.resetStartTime();

		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}

		// Registration happens before the ignore checks below, so every context that gets past
		// this point must reach TraceContextManager.end.
		TraceContextManager.start(ctx);

		setServiceNameFromURI(ctx, request);
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
			ctx.isStaticContents = true;
			return ctx;
		}
		if (conf._has_trace_ignore_url_prefix) {
			if (IgnoreUrlCheck.isIgnoreUrl(ctx.service_hash, ctx.service_name)) {
				ctx.isStaticContents = true;
				return ctx;
			}
		}

		ctx.isStaticContents = TxWebUtil.isStaticContents(ctx.service_name);
		if (ctx.isStaticContents) {
			return ctx;
		}

		ctx.http_url = request.getRequestURL();
		ctx.http_method = request.getMethod();
		// A nonzero lookup in the ignored-method table marks the request as static, so for example
		// an ignored OPTIONS request gets no profile at all.
		if (ctx.http_method != null && conf._ignore_http_method.get(ctx.http_method) != 0) {
			ctx.isStaticContents = true;
			return ctx;
		}

		ctx.http_query = request.getQueryString();

		ctx.http_content_type = request.getContentType();
		ctx.http_host = request.getHeader("host");
		if (ctx.http_host != null) {
			ctx.http_host_hash = HashUtil.hash(ctx.http_host);
			DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
		}

		// Client address and user-id work runs inside a catch that swallows everything, so a bad
		// address or cookie only leaves those fields unset and does not abort the start.
		try {
			ctx.remoteAddr = getRemoteAddr(request);
			if (ConfTrace.trace_remote_ip6_enabled && ctx.remoteAddr != null && ctx.remoteAddr.indexOf(':') >= 0) {
				ctx.remoteAddrIPv6 = true;
			} else {
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
			}

			// wclient
			switch (ConfUser.wclient_trace_type) {
			case ConfUser.IP:
				if (ctx.remoteAddrIPv6) {
					ctx.wclientId = HashUtil.hash64(ctx.remoteAddr);
				} else {
					ctx.wclientId = ctx.remoteIp;
				}
				MeterUsers.add(ctx.wclientId);
				break;
			case ConfUser.COOKIE:
				ctx.wclientId = TxWebUtil.getWCID(request, response, ctx.remoteIp);
				MeterUsers.add(ctx.wclientId);
				break;
			case ConfUser.HEADER:
				ctx.wclientId = TxWebUtil.getWCIDFromHeader(request);
				MeterUsers.add(ctx.wclientId);
				break;
			case ConfUser.JSESSION:
				ctx.wclientId = TxWebUtil.getWCIDCustom(request, response, ConfUser.wclient_jsession_key);
				MeterUsers.add(ctx.wclientId);
				break;
			default:
				ctx.wclientId = 0;
				break;
			}

			if (conf._has_request_encoding)
				request.setCharacterEncoding(conf.http_request_encoding);
		} catch (Throwable e) {
		}

		if (conf._has_request_encoding)
			request.setCharacterEncoding(conf.http_request_encoding);

		if (conf.trace_referer_enabled) {
			String referer = request.getHeader("referer");
			if (referer != null) {
				ctx.referer = HashUtil.hash(referer);
				DataTextAgent.REFERER.add(ctx.referer, referer);
			}
		}
		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null) {
			ctx.userAgent = HashUtil.hash(userAgent);
			ctx.userAgentString = userAgent;
			DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
		}
		if (ConfMTrace.mtrace_enabled) {
			mtrace(ctx, request);
		}

		// Headers are dumped when the option is on and, if a prefix is set, the service name
		// contains it anywhere, not only at the start.
		if (ConfTrace.trace_http_header_enabled
				&& (ConfTrace.trace_http_header_url_prefix == null
						|| ctx.service_name.indexOf(ConfTrace.trace_http_header_url_prefix) >= 0)) {
			traceHttpHeader(ctx, request);
		}
		return ctx;
	}

	/**
	 * Writes every request header, apart from the configured ignore keys, into one message step as
	 * "key=value" lines. Each value is cut by StringUtil.limiting to 1024, and the step's start
	 * time is the elapsed time at the moment of the dump.
	 */
	private static void traceHttpHeader(TraceContext ctx, Request request) {
		Enumeration en = request.getHeaderNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			if (ConfTrace.trace_http_header_ignore_keys.size() == 0) {
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
				}
			} else {
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					if (ConfTrace.trace_http_header_ignore_keys.hasKey(key) == false)
						vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024))
								.append("\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
	}

	/**
	 * Reads multi-tier caller data from the configured headers. The caller POID comes first, and
	 * the caller transaction and spec URL are read only when that POID header is present. After
	 * that a custom trace id is read, and finally an mtid is created from the user agent if none
	 * was built yet.
	 */
	private static void mtrace(TraceContext ctx, Request request) {
		String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
		if (poid != null) {
			ctx.setCallerPOID(poid);

			String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (mstt != null) {
				ctx.setTransferMTID_CALLERTX(mstt);
			}

			if (ConfMTrace.stat_mtrace_enabled) {
				String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}
		if (ConfMTrace._custom_trace_header_enabled) {
			String custid = request.getHeader(ConfMTrace.custom_trace_header_key);
			if (custid != null) {
				ctx.customTrace(custid);
			}
		}
		// Builds the id only once, so an mtid already marked as built by header handling or a
		// child context is kept.
		if (ctx.mtid_build_checked == false) {
			ctx.mtid = MTraceHelper.createId(ctx.userAgentString);
			ctx.mtid_build_checked = true;
		}

	}

	/**
	 * Strips a matrix parameter section, so "/shop/cart;jsessionid=AB" becomes "/shop/cart". A ';'
	 * at index 0 is kept because the test is x > 0. Normalizing tries the prefix rules first and
	 * falls back to pattern rules only when the same String instance comes back. A result that
	 * differs by reference also records the raw URI as origin_url. If anything throws, the
	 * stripped URI is used as the name.
	 */
	private static void setServiceNameFromURI(TraceContext ctx, Request request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null) {
				ctx.service_name = "no-url";
			} else {
				int x = uri.indexOf(';');
				if (x > 0) {
					uri = uri.substring(0, x);
				}
				if (conf.trace_normalize_enabled) {
					ctx.service_name = URLPrefixProxy.normalize(uri);
					if (ctx.service_name == uri) {
						ctx.service_name = UrlNormProxy.normalize(uri);
					}
					if (ctx.service_name != uri) {
						ctx.origin_url = uri;
					}
				} else {
					ctx.service_name = uri;
				}
			}
		} catch (Throwable t) {
			ctx.service_name = uri;
		}
	}

	private static String getRemoteAddr(Request request) {
		try {
			if (conf.has_client_ip_header_key) {
				String addr = request.getHeader(conf.trace_http_client_ip_header_key);
				return addr != null ? addr : request.getRemoteAddr();
			} else {
				return request.getRemoteAddr();
			}
		} catch (Throwable t) {
			return "0.0.0.0";
		}
	}

	/**
	 * Unlike endHttpTx, always removes any context still attached to the thread when the given one
	 * is null or closed, and never defers an async-forwarded context.
	 */
	public static boolean endHttpTxAnyway(TraceContext ctx, Throwable thro) {
		if (TraceContext.isNullOrClosed(ctx)) {
			/**
			 * http endTx는 항상 해줘야 하므로 txmap을 보고 ctx가 남아 있다면 제거한다.
			 */
			TraceContextManager.detach();
			return false;
		}
		_httpEndRealTx(ctx, thro);
		return true;
	}

	/**
	 * A null or closed context does not end anything, but a thrown exception is still recorded on
	 * the thread's active context if it has none yet, with its stack profiled at most once. An
	 * async-forwarded context only stores the exception and detaches from this thread, and the
	 * transaction is ended later by whichever path finishes it.
	 */
	public static boolean endHttpTx(TraceContext ctx, Throwable thro) {
		if (TraceContext.isNullOrClosed(ctx)) {
			if (thro != null) {
				ctx = TraceContextManager.getLocalContext();
				if (TraceContext.isActivated(ctx) && ctx.exception == null) {
					ctx.exception = thro;
					if (ConfTrace.trace_endtx_error_stack && ctx.hasErrorStack == false) {
						ctx.profile(thro, ConfTrace.trace_endtx_error_depth);
						ctx.hasErrorStack = true;
					}
				}
			}
			return false;
		}

		if (ctx.isAsyncForwarded()) {
			if (thro != null && ctx.exception == null)
				ctx.exception = thro;
			TraceContextManager.detach();
			return false;
		}

		_httpEndRealTx(ctx, thro);
		return true;
	}

	/**
	 * close() runs first, so a second end call on this context is filtered by isNullOrClosed in
	 * the public entry points. Without a request the service path is used, and static content is
	 * only removed from the manager without sending a profile. Every failure is caught and logged,
	 * so instrumented application code never sees an agent exception.
	 */
	private static void _httpEndRealTx(TraceContext ctx, Throwable thro) {
		try {
			ctx.close();

			if (ctx.request == null) {
				_serviceEndRealTx(ctx, null, thro);
				return;
			}

			if (ctx.isStaticContents) {
				TraceContextManager.end(ctx.txid);
				return;
			}

			// The status is read before the parameter dump, renaming and error classification,
			// because the status error checks and ErrorArg records below depend on it.
			ctx.status = ctx.response.getStatus();

			Configure conf = Configure.getInstance();

			if (ConfTrace.trace_http_parameter_enabled && (ConfTrace.trace_http_parameter_url_prefix == null
					|| ctx.service_name.indexOf(ConfTrace.trace_http_parameter_url_prefix) >= 0)) {
				if (ConfTrace.trace_http_parameter_keys != null) {
					doDump(ctx.request, ctx, ConfTrace.trace_http_parameter_keys);
				} else {
					doDump(ctx.request, ctx);
				}
			}

			// Renaming happens before plugins and before the SERVICE text is registered, so both
			// see the final "$key=value" name and hash.
			addServiceName(ctx, ctx.request);
			ctx.handleEndTxErrorStack(thro);

			// When the last exception differs from the one behind the recorded error, the recorded
			// error is dropped so the exception branch below reports the newer failure.
			if (ConfTrace.trace_exception_overwrite_enabled) {
				if (ctx.exception != null && ctx.error != null && ctx.exception != ctx.error.exception) {
					ctx.error = null;
				}
			}

			if (conf.trace_thread_id_enabled && ctx.thread != null) {
				ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
			}

			PluginHttpServiceEnd.process(ctx, ctx.request, ctx.response);

			// The context leaves the active set before the record is built, so the throttle's
			// active count no longer includes it.
			TraceContextManager.end(ctx.txid);

			SecurityMaster secu = SecurityMaster.getInstance();

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			final ProfilePack profile = new ProfilePack();
			final TxRecord tx = new TxRecord();

			tx.txid = ctx.txid;
			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();

			// A negative elapsed time is clamped to 0 so meters never receive a negative duration.
			if (tx.elapsed < 0) {
				ctx.elapsed = tx.elapsed = 0;
			}
			tx.service = ctx.service_hash;

			tx.wclientId = ctx.wclientId;
			tx.userAgent = ctx.userAgent;

			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;

			tx.custid = ctx.custid;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;
			tx.mcallerStepId = ctx.mcaller_stepId;

			if (ConfTrace.trace_origin_url_enabled) {
				tx.originUrl = ctx.origin_url;
			}

			tx.cipher = ParamSecurity.keyHash;

			// CPU and allocation deltas are computed only when a baseline was captured at start,
			// which happens only when the matching option was on.
			if (ctx.start_cpu > 0)
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);

			if (ctx.start_malloc > 0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;

			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// Only one error is reported, chosen in this order: an error already recorded on the
			// context, an exception not on the ignore lists, an unclosed connection, an unclosed
			// statement, a custom leak, and finally an HTTP status error. A business exception
			// lowers the level from 20 to 10.
			if (ctx.error != null) {
				tx.error = ctx.error.txErrorCode;
				tx.errorLevel = ctx.error.level;

				if (isBizException(ctx.error.className.hashCode())) {
					tx.errorLevel = 10;
				}

			} else if (ctx.exception != null && isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name) == false) {
				ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = StatError.getInstance().addError(arg);
				if (conf.exception_alert_service_enabled) {
					ExceptionAlert.getInstance().service(ctx, arg);
				}

				if (isBizException(ctx.exception) || isBizExceptionAndStatus(ctx.exception, ctx.status)) {
					tx.errorLevel = 10;
				} else {
					tx.errorLevel = 20;
				}

			} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.connection_not_close;
				arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				// Only the first unclosed connection's allocation stack is reported, however many
				// are open.
				StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedConnMap.entries()
						.nextElement()).getValue();
				tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
				tx.errorLevel = 20;
			} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.stmt_not_close;
				arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedStmtMap.entries()
						.nextElement()).getValue();
				tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
				tx.errorLevel = 20;

			} else if (ctx.customLeak > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.custom_leak;
				arg.message = VALVADEX_ERROR.custom_leak.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			} else if (conf.transaction_status_error_enable) {
				checkTxStatus(ctx, tx);
			}

			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;

			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;

			tx.status = ctx.status;

			if (ctx.http_method != null) {
				// The method name is turned into its byte code through WebMethod.names and
				// narrowed to a byte.
				tx.http_method = (byte) WebMethod.names.get(ctx.http_method);
			}

			// An IPv6 client cannot fit the int ipaddr field, so its text goes into an extra field
			// instead.
			if (ctx.remoteAddrIPv6) {
				ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
			} else {
				tx.ipaddr = ctx.remoteIp;
			}
			tx.fields = ctx.fields;

			// for 1m apdex
			MeterService.getInstance().add(tx);
			TimingSender.addTx(ctx, tx);
			// Transactions slower than the blocking threshold are also reported to the blocking
			// detector with their end time and elapsed time.
			if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time)
				BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);

			// for realtime transaction
			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			// The third argument marks profiles of throttled requests, which are ended with the
			// shared REJECT error.
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);
			// With request logging on, the context is handed to the log threads and is not reset
			// here. Otherwise it is reset at once, so nothing may read it after this point.
			if (ReqLogConf.reqlog_enabled) {
				if (ReqLogConf._reqlog_has_httpreq)
					reqLogHttpReq(ctx);

				if (ReqLogConf.reqlog_file_enabled)
					ReqLogThread.getInstance().add(ctx);

				if (ReqLogConf.reqlog_logsink_enabled)
					ReqLogSinkThread.getInstance().add(ctx);

			} else {
				ctx.reset();
			}

		} catch (Throwable e) {
			Logger.println("EndTx", 10, e);
		}
	}

	/**
	 * Captures the configured request headers, parameters, cookies and response headers into
	 * arrays that line up with their key arrays, where a missing value stays null. Failures are
	 * logged only while the req_err_log budget lasts and the logger rate check passes.
	 */
	private static void reqLogHttpReq(TraceContext ctx) {
		try {
			HttpLog reqlog = new HttpLog();
			ctx.reqlog = reqlog;

			reqlog.req_header_key = ReqLogConf.reqlog_header;
			if (reqlog.req_header_key != null) {
				int len = reqlog.req_header_key.length;
				reqlog.req_header_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.req_header_value[i] = ctx.request.getHeader(reqlog.req_header_key[i]);
				}
			}

			reqlog.req_parameter_key = ReqLogConf.reqlog_parameter;
			if (reqlog.req_parameter_key != null) {
				int len = reqlog.req_parameter_key.length;
				reqlog.req_parameter_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.req_parameter_value[i] = ctx.request.getParameter(reqlog.req_parameter_key[i]);
				}
			}

			reqlog.req_cookie_key = ReqLogConf.reqlog_cookie;
			if (reqlog.req_cookie_key != null) {
				String cookie = ctx.request.getHeader("Cookie");
				int len = reqlog.req_cookie_key.length;
				reqlog.req_cookie_value = new String[len];
				// Without a Cookie header, every cookie value stays null.
				if (cookie != null) {
					for (int i = 0; i < len; i++) {
						reqlog.req_cookie_value[i] = TxWebUtil.parseCookie(cookie, reqlog.req_cookie_key[i]);
					}

				}
			}

			reqlog.resp_header_key = ReqLogConf.reqlog_resp_header;
			if (reqlog.resp_header_key != null) {
				int len = reqlog.resp_header_key.length;
				reqlog.resp_header_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.resp_header_value[i] = ctx.response.getHeader(reqlog.resp_header_key[i]);
				}
			}
		} catch (Throwable e) {
			if (Logger.checkOk("ReqLogHttpReqError", 10) && req_err_log > 0) {
				req_err_log--;
				Logger.println("ReqLogHttpReqError", e);
			}
		}
	}

	/**
	 * Counts down from 30 logged request-log failures; once it reaches 0 those failures are no
	 * longer logged.
	 */
	private static int req_err_log = 30;

	/**
	 * Integer division picks the status class, so 404 gives 4 and 503 gives 5 and both are
	 * checked, while 302 gives 3 and is skipped. A status in the global ignore set, or one ignored
	 * for this service hash, records nothing. In TX_STATUS_INFO mode, alert-ignored statuses lower
	 * only the ErrorArg's level to 10, and tx.errorLevel stays 20.
	 */
	private static void checkTxStatus(TraceContext ctx, TxRecord tx) {
		switch (ctx.status / 100) {
		case 5:
		case 4:
			if (conf.status_ignore.contains(ctx.status) == false) {
				if (ignoreStatus(ctx.status, ctx.service_hash)) {
					break;
				}

				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.status_error;
				arg.message = "Status " + ctx.status;
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);
				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;

				if (conf.transaction_status_error_mode == StatusErrorMode.TX_STATUS_INFO) {
					if (conf.status_alert_ignore.contains(ctx.status)) {
						arg.level = 10;
					} else if (ignoreStatusAlert(ctx.status, ctx.service_hash)) {
						arg.level = 10;
					}
				}
				if (conf.exception_alert_status_error_enabled) {
					ExceptionAlert.getInstance().service(ctx, arg);
				}
			}
		}
	}

	/**
	 * Looks up the set of service hashes for which this status is ignored; a status with no set is
	 * never ignored.
	 */
	private static boolean ignoreStatus(int status, int url) {
		IntSet set = conf.status_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	private static boolean ignoreStatusAlert(int status, int url) {
		IntSet set = conf.status_alert_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(url);
	}

	/**
	 * One shared instance is used so the end path can tell a throttled request apart by reference
	 * comparison.
	 */
	protected static Error REJECT = new REQUEST_REJECT("rejected request");

	protected static long last_log = 0;

	/**
	 * Dumps every request parameter as "key=value" lines, with each value cut to 1024. The text is
	 * encrypted along with its checksum and added at the tail of the profile, so it appears after
	 * the steps already recorded.
	 */
	public static void doDump(Request request, TraceContext ctx) {
		Enumeration en = request.getParameterNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();

			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;

			ctx.profile.addTail(step);
		}
	}

	/**
	 * Dumps only the listed keys, skipping ones the request lacks; when none are present the text
	 * is empty and the step is stored with a null value.
	 */
	public static void doDump(Request request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;

		StringBuilder vb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = request.getParameter(key);
			if (value != null) {
				vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
			}
		}
		BYTE crc = new BYTE();
		step.value = encrypt(vb.toString(), crc);
		step.crc = crc.value;
		ctx.profile.addTail(step);
	}

	/**
	 * Returns null for empty text without encrypting. getBytes() uses the platform's default
	 * charset, so the bytes for non-ASCII parameters depend on the JVM's setting.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0)
			return null;

		byte[] b = p.getBytes();
		b = ParamSecurity.encrypt(b, crc);
		return b;
	}

	/**
	 * Appends configured parameter and header values to the service name, so "/order" with
	 * cmd=list and header X-Op=read becomes "/order$cmd=list$X-Op=read". The hash is recomputed
	 * only if something was appended.
	 */
	private static void addServiceName(TraceContext ctx, Request req) {
		try {
			if (conf._has_transaction_name_key == false) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = req.getParameter(conf.trace_transaction_name_key);
				if (v != null) {
					if (sb.length() == 0) {
						sb.append(ctx.service_name);
					}
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = req.getHeader(conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0) {
						sb.append(ctx.service_name);
					}
					sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
				}
			}
			if (sb.length() > 0) {
				ctx.service_name = sb.toString();
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}

		} catch (Throwable t) {
			Logger.println("A121", 10, t);
		}
	}

	/**
	 * Checks whether this exception class, keyed by its class-name hash, counts as a business
	 * exception only for certain statuses; status 0 never matches.
	 */
	private static boolean isBizExceptionAndStatus(Throwable ex, int status) {
		if (conf._enable_biz_exceptions_status == false || status == 0) {
			return false;
		}
		IntSet s = conf.biz_exceptions_status.get(ex.getClass().getName().hashCode());
		if (s == null) {
			return false;
		}
		return s.contains(status);
	}

	private static boolean isBizException(Throwable ex) {
		return (conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode()));
	}

	private static boolean isBizException(int errorClassHashCode) {
		return (conf._enable_biz_exceptions && conf.biz_exceptions.contains(errorClassHashCode));
	}

	private static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions && conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * The global ignore list wins first. After that, each exception class and service pair, packed
	 * into one long key, caches its pattern result in ignoreExTxMap as -1 (not ignored) or 1
	 * (ignored). Any other stored value means not yet decided, so the patterns are scanned once
	 * and the outcome is stored.
	 */
	private static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
		if (ex == null) {
			return false;
		}

		if (isIgnoreException(ex)) {
			return true;
		}

		if (conf._enable_ignore_exception_tx == false) {
			return false;
		}

		int exHash = ex.getClass().getName().hashCode();
		long key = BitUtil.composite(exHash, serviceHash);
		int val = conf.ignoreExTxMap.get(key);

		switch (val) {
		case -1:
			return false;
		case +1:
			return true;
		default: {
			List<StrMatch> txPatterns = conf.ignore_exception_tx_pattern.get(exHash);
			if (txPatterns == null || txPatterns.size() == 0) {
				conf.ignoreExTxMap.put(key, -1);
				return false;
			}
			for (int i = 0; i < txPatterns.size(); i++) {
				StrMatch m = txPatterns.get(i);
				if (m.include(serviceName)) {
					conf.ignoreExTxMap.put(key, 1);
					return true;
				}
			}
			conf.ignoreExTxMap.put(key, -1);
			return false;
		}
		}
	}

	/**
	 * Returns REJECT after answering the client and ending the transaction, or null to let the
	 * request go on. Blocked services or IPs are checked first. A request is rejected for load
	 * when the active count exceeds throttle_limit, unless Throttle.isPassing exempts it. Failures
	 * are logged at most once per hour (3600000 ms) through last_log.
	 */
	public static Error reject(TraceContext ctx) {
		if (ConfThrottle.throttle_enabled) {
			try {
				if (ctx == null)
					return null;
				if (ctx.isStaticContents)
					return null;
				Request req = ctx.request;
				Response res = ctx.response;

				if (req == null || res == null) {
					return null;
				}

				if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
					switch (ConfThrottle.throttle_blocked_mode) {
					case ConfThrottle.NOTICE_HTML:
						res.sendHtml(ConfThrottle.throttle_blocked_html.contents);
						break;
					case ConfThrottle.NOTICE_FORWARD:
						res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, ctx));
						break;
					default:
						res.sendMessage(ConfThrottle.throttle_blocked_message);
					}

					// The response is already written when the transaction is ended, so the
					// profile records the throttled outcome with the REJECT flag.
					endHttpTx(ctx, REJECT);
					if (ConfThrottle.reject_event_enabled) {
						Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
					}

					return REJECT;

				} else if (TraceContextManager.size() > ConfThrottle.throttle_limit) {
					if (Throttle.isPassing(ctx.service_hash, ctx.service_name))
						return null;

					switch (ConfThrottle.throttle_rejected_mode) {
					case ConfThrottle.NOTICE_HTML:
						res.sendHtml(ConfThrottle.throttle_rejected_html.contents);
						break;
					case ConfThrottle.NOTICE_FORWARD:
						res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, ctx));
						break;
					default:
						res.sendMessage(ConfThrottle.throttle_rejected_message);
					}

					endHttpTx(ctx, REJECT);

					if (ConfThrottle.reject_event_enabled) {
						Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
					}

					return REJECT;
				}

			} catch (Throwable t) {
				long now = System.currentTimeMillis();
				if (now > last_log + 3600000) {
					last_log = now;
					Logger.println("A120", 10, "reject exception", t);
				}
			}
		}
		return null;
	}

	/**
	 * Starts a child context with the generic "SubTx-Trace" step and returns it, so the caller can
	 * later hand it to endBranch.
	 */
	public static TraceContext startBranch(TraceContext pctx) {
		// The hash is computed lazily; concurrent first callers would each compute the same value.
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
		}
		DataTextAgent.METHOD.add(childThreadProfileHash, "SubTx-Trace");

		return startChild(pctx, childThreadProfileHash);
	}

	/**
	 * Names the branch step "[Trace] " followed by the method name, so "run" gives "[Trace] run".
	 */
	public static TraceContext startBranch(TraceContext pctx, String method) {
		String hashName = "[Trace] " + method;
		int hash = HashUtil.hash(hashName);
		DataTextAgent.METHOD.add(hash, hashName);

		return startChild(pctx, hash);
	}

	/**
	 * Same as startBranch without a name, but discards the context; the matching end is endChild,
	 * which finds the context on the current thread.
	 */
	public static void startChild(TraceContext pctx) {
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
		}
		DataTextAgent.METHOD.add(childThreadProfileHash, "SubTx-Trace");
		startChild(pctx, childThreadProfileHash);
	}

	private static int childThreadProfileHash = 0;

	public static void startChild(TraceContext pctx, String name) {
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		startChild(pctx, hash);
	}

	/**
	 * Returns null when there is no parent or when called on the parent's own thread, so
	 * same-thread calls add no nested context. The child shares the parent's txid, mtid, depth,
	 * service and login. Its clock is reset with the parent's elapsed time, and its steps sit
	 * under one MethodStepX that is popped at the end.
	 */
	protected static TraceContext startChild(TraceContext pctx, int threadNameHash) {
		if (pctx == null || pctx.thread == Thread.currentThread())
			return null;

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = pctx.txid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_hash = pctx.service_hash;
		ctx.service_name = pctx.service_name;
		ctx.login = pctx.login;

		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}

		ctx.resetStartTime(pctx.getElapsedTime());

		MethodStepX step = new MethodStepX();
		step.hash = threadNameHash;
		ctx.profile.push(step);

		ctx.childStartStep = step;
		TraceContextManager.attach(ctx);
		return ctx;

	}

	/**
	 * Works only off the parent's thread: it detaches the thread's local context and adds its
	 * HTTP-call, SQL, fetch-count and method counters into the parent. It then closes the opening
	 * step with the child's elapsed time and appends the child's steps to the parent at
	 * parentOffsetTime.
	 */
	public static void endChild(TraceContext pctx) {

		if (pctx != null && pctx.thread != Thread.currentThread()) {
			TraceContext ctx = TraceContextManager.getLocalContext();

			if (ctx != null) {

				TraceContextManager.detach();

				pctx.httpc_count += ctx.httpc_count;
				pctx.httpc_time += ctx.httpc_time;
				pctx.sql_count += ctx.sql_count;
				pctx.sql_time += ctx.sql_time;
				pctx.rs_count += ctx.rs_count;
				pctx.method_count += ctx.method_count;
				pctx.method_time += ctx.method_time;

				if (ctx.childStartStep != null) {
					ctx.childStartStep.elapsed = ctx.getElapsedTime();
					ctx.profile.pop(ctx.childStartStep);
				}

				pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());
			}

		}
	}

	/**
	 * Merges an explicitly held child into the parent the same way endChild does, but without a
	 * thread check or a detach, so the caller must detach the child's thread separately if needed.
	 */
	public static void endBranch(TraceContext pctx, TraceContext ctx) {
		if (pctx != null && ctx != null) {

			pctx.httpc_count += ctx.httpc_count;
			pctx.httpc_time += ctx.httpc_time;
			pctx.sql_count += ctx.sql_count;
			pctx.sql_time += ctx.sql_time;
			pctx.rs_count += ctx.rs_count;
			pctx.method_count += ctx.method_count;
			pctx.method_time += ctx.method_time;
			if (ctx.childStartStep != null) {
				ctx.childStartStep.elapsed = ctx.getElapsedTime();
				ctx.profile.pop(ctx.childStartStep);
			}

			pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());

		}
	}

	public static TraceContext getTraceContext() {
		return TraceContextManager.getLocalContext();
	}

	public static void setRatedMtraceKey(TraceContext ctx) {
		TraceHttpc.setRatedMtraceKey(ctx);

	}

	/**
	 * Chooses the service name by conf.service_name_mode: 1 class name, 2 method name, 3 first
	 * string argument, 4 the argument at service_name_index, 5 full method name with descriptor.
	 * Any other mode keeps the passed name. An active context on this thread makes the call return
	 * null, so nested services join the outer transaction.
	 */
	public static TraceContext startTx(String name, String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {

		if (conf.transaction_enabled == false)
			return null;

		if (ConfTrace.trace_sampling_enabled) {
			if (TraceSamplingManager.traceOk() == false) {
				return null;
			}
		}

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx)) {
				return null;
			}

			switch (conf.service_name_mode) {
			case 1:
				name = className;
				break;
			case 2:
				name = methodName;
				break;
			case 3:
				name = ServiceNameMode.getFirstString(arg);
				break;
			case 4:
				name = ServiceNameMode.getIndex(conf.service_name_index, arg);
				break;
			case 5:
				name = AsmUtil.makeMethodFullName(className, methodName, methodDesc);
				break;
			}

			ctx = _serviceStartRealTx(name);

			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));
			return ctx;
		} catch (Throwable t) {
			Logger.println("A124", 10, t);
		}
		return null;
	}

	/**
	 * Variant for callers without method details; plugins receive empty names and an empty
	 * argument array.
	 */
	public static TraceContext startTx(String name) {
		if (conf.transaction_enabled == false)
			return null;

		if (ConfTrace.trace_sampling_enabled) {
			if (TraceSamplingManager.traceOk() == false) {
				return null;
			}
		}

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx)) {
				return null;
			}
			ctx = _serviceStartRealTx(name);
			PluginAppServiceStart.process(ctx, new HookArgs("", "", "", "", new Object[0]));
			return ctx;
		} catch (Throwable t) {
			Logger.println("A124", 10, t);
		}
		return null;
	}

	/**
	 * Counts the arrival, sets the name, clock and CPU/allocation baselines, assigns a new txid
	 * and registers the context. It has no ignore-list checks and no request fields.
	 */
	protected static TraceContext _serviceStartRealTx(String name) {
		meter.arrival += 1;

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.service_hash = HashUtil.hash(name);
		ctx.service_name = name;
		ctx.resetStartTime();
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		ctx.txid = KeyGen.next();
		TraceContextManager.start(ctx);
		return ctx;
	}

	/**
	 * Ends a service transaction without a return value; a null or already closed context is
	 * ignored.
	 */
	public static void endTx(TraceContext ctx, Throwable thro) {
		try {
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, null, thro);
		} catch (Throwable t) {
			Logger.println("TxTrace.endTx", 10, t);
		}
	}

	/**
	 * Passes the method's return value on to the service-end plugins.
	 */
	public static void endTx(TraceContext ctx, Object rtn, Throwable thro) {
		try {
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, rtn, thro);
		} catch (Throwable t) {
			Logger.println("TxTrace.endTx", 10, t);
		}
	}

	public static void endTxAnyway(TraceContext ctx, Throwable thro) {
		try {
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, null, thro);
		} catch (Throwable t) {
			Logger.println("TxTrace.endTxAnyway", 10, t);
		}
	}

	/**
	 * Mirrors the HTTP end path with two differences: a business exception is only stored as a
	 * hash with level 10 and raises no alert, and there is no status-based error check. Unlike the
	 * HTTP path, method count and time are copied into the record. The context is always reset at
	 * the end, so callers must not use it afterwards.
	 */
	protected static void _serviceEndRealTx(TraceContext ctx, Object rtn, Throwable thr) {
		ctx.close();
		ctx.handleEndTxErrorStack(thr);
		if (ConfTrace.trace_exception_overwrite_enabled) {
			if (ctx.exception != null && ctx.error != null && ctx.exception != ctx.error.exception) {
				ctx.error = null;
			}
		}
		PluginAppServiceEnd.process(ctx, rtn);

		TraceContextManager.end(ctx.txid);

		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;
		tx.userAgent = ctx.userAgent;

		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;

		tx.custid = ctx.custid;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller = ctx.mcaller_txid;
		tx.mcallerStepId = ctx.mcaller_stepId;
		if (ConfTrace.trace_origin_url_enabled) {
			tx.originUrl = ctx.origin_url;
		}

		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();

		if (tx.elapsed < 0) {
			ctx.elapsed = tx.elapsed = 0;
		}
		tx.service = ctx.service_hash;

		if (ctx.start_cpu > 0) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}
		if (ctx.start_malloc > 0) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}

		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.dbcTime = ctx.dbc_time;

		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;

		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;

		} else if (ctx.exception != null && isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name) == false) {

			if (isBizException(ctx.exception)) {
				tx.errorLevel = 10;
				tx.error = StatError.getInstance().addHashOnly(ctx.exception, ctx.exception.getMessage());
			} else {
				ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
				if (conf.exception_alert_service_enabled) {
					ExceptionAlert.getInstance().service(ctx, arg);
				}
			}
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {

			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedConnMap.entries()
					.nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;

		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedStmtMap.entries()
					.nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;

		} else if (ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
		}

		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;

		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}
		tx.fields = ctx.fields;

		// for 1m apdex
		MeterService.getInstance().add(tx);
		TimingSender.addTx(ctx, tx);

		// for realtime transaction
		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;

		DataProfileAgent.sendProfile(ctx, profile, thr == REJECT);

		ctx.reset();
	}

	/**
	 * Records an error against the current thread's transaction; a null error or a thread with no
	 * context is ignored.
	 */
	public static void error(Throwable e) {
		if (e == null) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.handleEndTxErrorStack(e);
		}
	}

	/**
	 * Debug output in red that tells an HTTP start (a request is present) apart from a service
	 * start, with txid and thread name.
	 */
	public static void startLog(TraceContext ctx, Class class1) {
		if (ctx != null) {
			if (ctx.request != null) {
				Logger.println(AnsiPrint.red("http tx start " + class1.getSimpleName() + " txid=" + ctx.txid + " "
						+ Thread.currentThread().getName()));
			} else {
				Logger.println(AnsiPrint.red("service tx start " + class1.getSimpleName() + " txid=" + ctx.txid + " "
						+ Thread.currentThread().getName()));
			}
		}
	}

	/**
	 * Requires a non-null context because it reads the txid directly.
	 */
	public static void endLog(TraceContext ctx, String title) {
		Logger.println(AnsiPrint.yellow(title + " txid=" + ctx.txid + " " + Thread.currentThread().getName()));
	}

	public static void endLog(TraceContext ctx, Class class1) {
		Logger.println(
				AnsiPrint.yellow("end tx " + class1.getSimpleName() + " txid=" + ctx.txid + " " + Thread.currentThread().getName()));
	}
}
