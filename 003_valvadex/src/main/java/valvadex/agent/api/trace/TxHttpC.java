/*
 * Records outgoing HTTP calls in the current trace. A call is timed either as a start and end pair
 * or as one finished call. startHttpCall pushes an HttpcStepX onto the context's profile and marks
 * the context as inside a call. endHttpCall with the returned HttpcContext then finishes that
 * step, feeds the meter and statistics, clears the context's call fields and pops the step. The
 * trace methods build an already finished step from a caller-supplied elapsed time and add it to
 * the profile.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

public class TxHttpC {
	static Configure conf = Configure.getInstance();

	@Deprecated
	public static Object startHttpc(String host, int port, String url) {
		return startHttpCall(host, port, url);
	}

	/**
	 * Returns null when httpc tracing is off, when the thread has no trace context, or when
	 * anything throws. Callers must accept a null and pass it on to endHttpCall, which ignores it.
	 */
	public static HttpcContext startHttpCall(String host, int port, String url) {
		try {
			if (!conf.httpc_enabled) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return null;
			}
			return startRealHttpCall(new HttpCallSpec(host, port, url), ctx);
		} catch (Throwable t) {
			Logger.println("A126", 10, t);
		}
		return null;
	}

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		try {
			if (!conf.httpc_enabled) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isNullOrClosed(ctx) || spec == null) {
				return null;
			}
			return startRealHttpCall(spec, ctx);

		} catch (Throwable t) {
			Logger.println("HttpC101", 10, t);
		}
		return null;
	}

	/**
	 * With ignoreIfNested set, a call that starts while the context still has a nonzero
	 * active_httpc_hash is skipped. That hash is set by an earlier start and cleared by its end,
	 * so only the outer call of a nested pair is recorded.
	 */
	public static HttpcContext startHttpCall(HttpCallSpec spec, boolean ignoreIfNested) {
		try {
			if (!conf.httpc_enabled) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isNullOrClosed(ctx) || spec == null) {
				return null;
			}
			if (ignoreIfNested && ctx.active_httpc_hash != 0) {
				return null;
			}
			return startRealHttpCall(spec, ctx);

		} catch (Throwable t) {
			Logger.println("HttpC101", 10, t);
		}
		return null;
	}

	/**
	 * Copies url, host and port onto the context, where they stay until endHttpCall clears them.
	 */
	protected static HttpcContext startRealHttpCall(HttpCallSpec call, TraceContext ctx) {
		ctx.httpc_url = call.url;
		ctx.httpc_host = call.host;
		ctx.httpc_port = call.port;

		HttpcStepX step = new HttpcStepX();
		step.start_time = ctx.getElapsedTime();
		step.driver = call.driver;
		step.stepId = call.stepId;
		step.param = call.parameter;

		// The url is stored as a hash, and the text is registered under that hash so it can be
		// matched later.
		if (call.url != null) {
			step.url = HashUtil.hash(call.url);
			DataTextAgent.HTTPC_URL.add(step.url, call.url);
		}
		step.port = ctx.httpc_port;
		// A port of 0 falls back to 80, and only the step gets that value, because ctx.httpc_port
		// keeps what the caller passed.
		if (step.port == 0)
			step.port = 80;
		String host;
		// With hostport on, host 'api' and port 0 become 'api:80', and that string replaces
		// ctx.httpc_host and is the text that gets hashed.
		if (conf.httpc_hostport_enabled) {
			host = call.host + ":" + step.port;
			ctx.httpc_host = host;
		} else {
			host = call.host;
		}
		if (host != null) {
			step.host = (ctx.httpc_host_hash = HashUtil.hash(host));
			DataTextAgent.HTTPC_HOST.add(step.host, host);
		}

		// CPU and allocation figures are stored relative to the context's starting values, so they
		// show how much the transaction used before this call began.
		if (ConfTrace.trace_httpc_resource_enabled) {
			if (conf.trace_cpu_step_enabled) {
				step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			}
			if (conf.trace_malloc_step_enabled) {
				step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
		}
		PluginHttpCallStart.process(ctx, null);
		// The step is pushed and not added, so that endHttpCall can pop it. Each successful start
		// needs a matching end.
		ctx.profile.push(step);

		// Marks the context as inside a call. The ignoreIfNested check reads this value, and
		// endHttpCall resets it.
		ctx.active_httpc_hash = step.url;
		ctx.httpc_stime = step.start_time;
		
		return new HttpcContext(ctx, step, null, null);
	}

	/**
	 * Kept for callers of startHttpc. It casts the Object back and discards any throwable,
	 * including a failed cast.
	 */
	public static void endHttpc(Object stat, int status, String status_reason, Throwable thr) {
		try {
			endHttpCall((HttpcContext) stat, status, status_reason, thr);
		} catch (Throwable e) {
		}
	}

	/**
	 * Status is checked first, and the thrown error is checked only if status did not already set
	 * an error. A negative elapsed time is clamped to 0.
	 */
	public static void endHttpCall(HttpcContext httpcContext, int status, String status_reason, Throwable thr) {
		try {
			if (httpcContext == null) {
				return;
			}

			TraceContext ctx = httpcContext.context;
			HttpcStepX step = (HttpcStepX) httpcContext.step;
			step.status = status;
			if (conf.httpc_status_error_enable) {
				TraceHttpc.checkStatus(ctx, step, status_reason);
			}
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (step.elapsed < 0) {
				step.elapsed = 0;
			}
			if (step.error == 0) {
				TraceHttpc.checkError(ctx, step, thr);
			}

			if (step.error == 0) {
				// The remote-access log is told of success only when no error was recorded.
				LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
			}
			PluginHttpCallEnd.process(ctx, step, null, thr);

			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

			// Clearing these fields ends the nested-call window and stops later calls in the same
			// transaction from seeing this call's url, host or start time.
			ctx.active_httpc_hash = 0;
			ctx.httpc_url = null;
			ctx.httpc_host = null;
			ctx.httpc_host_hash = 0;
			ctx.httpc_stime = 0;

			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;

			// Pops the step that startRealHttpCall pushed, after the counts include it.
			ctx.profile.pop(step);

		} catch (Throwable t) {
			Logger.println("A127", 10, t);

		}
	}

	/**
	 * Records a call that has already finished, with the elapsed time supplied by the caller. It
	 * does nothing when httpc tracing is off or when there is no thread context.
	 */
	public static void trace(String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
		if (!conf.httpc_enabled) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
	}

	public static void trace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
		if (!conf.httpc_enabled) {
			return;
		}
		if (ctx != null) {
			doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
		}
	}

	/**
	 * A null url becomes '/', a null host becomes '', and port 0 becomes 80. With hostport on,
	 * host 'db' and port 0 are recorded as 'db:80'.
	 */
	protected static void doTrace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
		try {
			if (url == null)
				url = "/";
			if (host == null)
				host = "";

			if (port == 0)
				port = 80;

			HttpcStepX step = new HttpcStepX();

			step.start_time = ctx.getElapsedTime();
			step.url = HashUtil.hash(url);
			DataTextAgent.HTTPC_URL.add(step.url, url);
			if (conf.httpc_hostport_enabled) {
				host = host + ":" + port;
			} 

			step.host = HashUtil.hash(host);
			DataTextAgent.HTTPC_HOST.add(step.host, host);
			step.port = port;

			step.status = status;
			step.elapsed = elapsed;
			if (step.elapsed < 0) {
				step.elapsed = 0;
			}

			if (conf.httpc_status_error_enable) {
				TraceHttpc.checkStatus(ctx, step, status_reason);
			}
			if (step.error == 0) {
				TraceHttpc.checkError(ctx, step, thr);
			}

			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;
			// The step is added and not pushed, because it is already complete and has no matching
			// end.
			ctx.profile.add(step);
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}
	}
}
