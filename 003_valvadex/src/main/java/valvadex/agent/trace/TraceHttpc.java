/*
 * Traces outbound HTTP calls, socket connects and file opens against the calling thread's
 * TraceContext. startHttpc and endHttpc work as a pair. The start side pushes an HttpcStepX, marks
 * ctx.active_httpc_hash and returns an HttpcContext handle. The end side takes that handle,
 * computes elapsed time, classifies errors by status, exception or slowness, feeds meters and
 * statistics, clears the httpc_* fields and pops the step. startSocket and endSocket pair the same
 * way through LocalContext, and startName/endName set ctx.httpc_update_name, which endHttpc uses
 * to replace the URL hash.
 */
package valvadex.agent.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.HttpCallStatusErrorMode;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.http.HttpStatus;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class TraceHttpc {

	private static Configure conf = Configure.getInstance();

	/**
	 * Rate-window counters; resetMtraceRate copies each current value into its _old partner and
	 * zeroes it.
	 */
	public static int mtrace_tot;
	public static int mtrace_ok;
	public static int mtrace_tot_old;
	public static int mtrace_ok_old;
	/**
	 * Hashes of the file-open message texts, computed and registered on first use; zero means not
	 * yet registered.
	 */
	private static int FILE_READ_OPEN;
	private static int FILE_WRITE_OPEN;

	public static Object startHttpc(String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {
		try {
			if (conf.httpc_enabled == false)
				return null;

			TraceContext ctx = TraceContextManager.getLocalContext();
			// A nonzero active_httpc_hash means an outer call on this context is already being
			// traced, so a nested call is left untraced.
			if (ctx == null || ctx.active_httpc_hash != 0)
				return null;
			TraceHttpc.setRatedMtraceKey(ctx);
			HttpcStepX step = new HttpcStepX();
			step.stepId = TraceContext.getNextCallerStepId();
			step.start_time = ctx.getElapsedTime();

			HookArgs hookArgs = new HookArgs(className, methodName, methodDesc, _this, arg);
			PluginRemoteCall.process(ctx, hookArgs);
			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, step, hookArgs);
			// No helper means nothing is pushed; returning null makes endHttpc a no-op for this
			// call.
			if (helper == null)
				return null;

			if (ctx.httpc_url != null) {
				step.url = HashUtil.hash(ctx.httpc_url);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
			}

			step.port = ctx.httpc_port;
			// Appending the port before hashing makes the same host on different ports count as
			// distinct hosts, e.g. "api:8080".
			if (conf.httpc_hostport_enabled== true && ctx.httpc_port > 0) {
				ctx.httpc_host = ctx.httpc_host + ":" + ctx.httpc_port;
			}

			if (ctx.httpc_host != null) {
				step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
				DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
				// The port falls back to 80 only when a host is known and no port was captured.
				if(step.port == 0)
					step.port = 80;
			}
			PluginHttpCallStart.process(ctx, _this);

			if (ConfTrace.trace_httpc_resource_enabled) {
				if (conf.trace_cpu_step_enabled) {
					// CPU and allocation figures are offsets from the context's start values,
					// narrowed to int.
					step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				}
				if (conf.trace_malloc_step_enabled) {
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
				}
			}
			ctx.profile.push(step);
			// These context fields stay set until endHttpc clears them, which is what blocks
			// nested tracing.
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;

			return new HttpcContext(ctx, step, hookArgs, helper);
		} catch (Throwable t) {
			Logger.println("A126",  10, t);
			return null;
		}
	}

	public static boolean isMtraceSampleOk() {
		return false;

	}

	public static void resetMtraceRate() {
		mtrace_tot_old = mtrace_tot;
		mtrace_tot = 0;
		mtrace_ok_old = mtrace_ok;
		mtrace_ok = 0;
	}

	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked == false) {
			if (ctx.mtid == 0) {
				long x = KeyGen.next();
				// (x / 100) % 100 takes two decimal digits of the key, giving 0..99 after abs, so
				// mtrace_rate acts as a percentage; e.g. x = 123456 gives 34, which is sampled
				// when the rate exceeds 34.
				if (Math.abs((x / 100) % 100) < ConfMTrace.mtrace_rate) {
					ctx.mtid = x;
				}
			}
			// The flag is set even when not sampled, so the draw happens only once per context.
			ctx.mtid_build_checked = true;
		}
	}

	public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
		// A null handle means startHttpc declined to trace this call.
		if (stat == null)
			return;
		try {
			HttpcContext httpc_ctx = (HttpcContext) stat;
			TraceContext ctx = httpc_ctx.context;
			HttpcStepX step = (HttpcStepX) httpc_ctx.step;

			// A name captured by startName or endName overrides the URL hash set at start.
			if (ctx.httpc_update_name != null && ctx.httpc_update_name.length() > 0) {
				step.url = HashUtil.hash(ctx.httpc_update_name);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_update_name);
			}
			if (httpc_ctx.helper != null) {
				httpc_ctx.hookArgs.returnValue = returnValue;
				HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
				if (hs != null) {
					step.status = hs.status;
					// check the http status
					if (conf.httpc_status_error_enable) {
						// A 4xx/5xx status may already set step.error here, in which case the
						// exception and slowness check below is skipped.
						checkStatus(ctx, step, hs.status_reason);
					}
				}
			}

			step.elapsed = ctx.getElapsedTime() - step.start_time;
			// Elapsed time is clamped at zero.
			if (step.elapsed < 0) {
				step.elapsed = 0;
			}			
			if (step.error == 0L) {
				checkError(ctx, step, thr);
			}
			if (step.error == 0L) {
				LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
			}
			PluginHttpCallEnd.process(ctx, step, returnValue, thr);
			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);
			// Clearing these fields re-enables tracing of the next call on the same context.
			ctx.active_httpc_hash = 0;
			ctx.httpc_url = null;
			ctx.httpc_update_name = null;
			ctx.httpc_host = null;
			ctx.httpc_host_hash = 0;
			ctx.httpc_stime = 0;
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;
			// Pops the step that startHttpc pushed.
			ctx.profile.pop(step);

		} catch (Throwable e) {
			Logger.println("A127",  10, e);
		}
	}

	public static void checkStatus(TraceContext ctx, HttpcStepX step, String status_reason) {

		// status / 100 yields the status class, e.g. 404 gives 4 and 503 gives 5; only 4xx and 5xx
		// are handled, and other statuses do nothing.
		switch (step.status / 100) {
		case 4:
		case 5:
			// Three ignore checks run in turn: the global status set, the per-URL set and the
			// per-host set; any match skips error reporting.
			if (conf.httpc_status_ignore.contains(step.status) == true) {
				return;
			}
			if (ignoreStatus(step.status, step.url))
				return;
			if (ignoreStatusPerHost(step.status, step.host))
				return;
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.httpc_error;
			if (status_reason == null || status_reason.length() == 0) {
				// An empty reason is replaced by the standard phrase for the status.
				status_reason = HttpStatus.reason(step.status, "");
			}
			// Produces a message such as "<reason>(status 404)".
			arg.message = new StringBuffer().append(status_reason).append("(status ").append(step.status).append(")")
					.toString();
			arg.status = step.status;
			arg.setTraceCtx(ctx);
			arg.appendHttpc(step.url);
			step.error = StatError.getInstance().addError(arg);
			
			// In INFO mode, ignored alerts are lowered to level 10 and still passed to
			// ExceptionAlert below.
			if (conf.httpc_status_error_mode == HttpCallStatusErrorMode.HTTPC_STATUS_INFO) {
				if (conf.httpc_status_alert_ignore.contains(step.status) == true) {
					arg.level = 10;
				} else if (ignoreHttpcStatusAlert(step.status, step.url) == true) {
					arg.level = 10;
				}
			}
			ExceptionAlert.getInstance().httpc(ctx, arg, step.status, status_reason);
			LogSinkRemoteAccessStatus.httpError(ctx.httpc_host, ctx.httpc_url, step);
			break;
		}
	}

	public static void checkError(TraceContext ctx, HttpcStepX step, Throwable thr) {
		// A thrown exception takes precedence over the slow-call check.
		if (thr != null) {
			LogSinkRemoteAccessStatus.httpError(ctx.httpc_host, ctx.httpc_url, step, thr);
			ErrorArg arg = new ErrorArg();
			arg.exception = thr;
			arg.message = thr.getMessage();
			arg.status = step.status;
			arg.setTraceCtx(ctx);
			arg.appendHttpc(step.url);
			step.error = StatError.getInstance().addError(arg);

			ctx.handleHttpcErrorStack(thr);
			ExceptionAlert.getInstance().httpc(ctx, arg);

		} else if (step.elapsed > ConfTrace.trace_error_httpc_time_max) {
			// long time spent
			ErrorArg arg = new ErrorArg();
			// A call slower than trace_error_httpc_time_max, with no exception, is recorded as a
			// slow_httpc error.
			arg.exception = VALVADEX_ERROR.slow_httpc;
			arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
			arg.status = step.status;
			arg.setTraceCtx(ctx);
			arg.appendHttpc(step.url);
			step.error = StatError.getInstance().addError(arg);
			ExceptionAlert.getInstance().httpc(ctx, arg);
		}
	}

	static boolean ignoreHttpcStatusAlert(int status, int url) {
		// The flag skips the map lookup when nothing is configured.
		if (conf._has_httpc_status_url_alert_ignore_set == false)
			return false;
		// The map is keyed by status; each set holds URL hashes whose alerts are lowered.
		IntSet set = conf.httpc_status_url_alert_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(url);
	}

	static boolean ignoreStatus(int status, int url) {
		if (conf._has_httpc_status_url_ignore_set == false)
			return false;
		// Same lookup shape, but a match suppresses the error entirely.
		IntSet set = conf.httpc_status_url_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(url);
	}

	static boolean ignoreStatusPerHost(int status, int host) {
		if (conf._has_httpc_status_host_ignore_set == false)
			return false;
		// Per-status sets of host hashes whose errors are suppressed.
		IntSet set = conf.httpc_status_host_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(host);
	}

	
	
	public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
		// Only an InetSocketAddress yields an IP and port to record.
		if ((addr instanceof InetSocketAddress) == false) {
			return null;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			// Without a trace context, the connection can still be logged with zero service hash
			// and txid.
			if (conf.trace_background_socket_enabled) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
				// An unresolved address gives a null ipaddr.
				byte[] ipaddr = host == null ? null : host.getAddress();
				SocketTable.add(ipaddr, port, 0, 0L);
			}
			return null;
		}

		try {
			// socket_connecting stays true until endSocket clears it.
			ctx.socket_connecting = true;
			SocketStep step = new SocketStep();
			step.start_time = ctx.getElapsedTime();
			InetSocketAddress inet = (InetSocketAddress) addr;
			InetAddress host = inet.getAddress();
			int port = inet.getPort();
			step.ipaddr = host == null ? null : host.getAddress();
			step.port = port;
			ctx.profile.push(step);
			return new LocalContext(ctx, step, socket);
		} catch (Throwable t) {
			Logger.println("A128",  10, "socket trace error", t);
		}
		return null;
	}

	public static void endSocket(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {

			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SocketStep step = (SocketStep) lctx.step;

			step.elapsed = ctx.getElapsedTime() - step.start_time;

			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);

				step.error = StatError.getInstance().addError(arg);

				LogSinkRemoteAccessStatus.socketError("error", step.ipaddr, step.port, thr.getMessage());
				ctx.handleSocketErrorStack(thr);
			}

			ctx.socket_connecting = false;
			ctx.profile.pop(step);
			// The socket is recorded with its service and txid whether or not the connect failed.
			SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);

		} catch (Throwable t) {
			Logger.println("A129",  10, "socket trace close error", t);
		}

	}

	public static void openWriteFile(Object file) {

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.disable_file_trace == true)
			return;
		if (FILE_WRITE_OPEN == 0) {
			FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
			DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_WRITE_OPEN;
			step.desc = file == null ? "null" :file.toString();
			// add rather than push: a file open is a point event with no matching pop.
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	public static void openReadFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.disable_file_trace == true)
			return;

		try {
			if (FILE_READ_OPEN == 0) {
				FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
				DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_READ_OPEN;
			if (file == null) {
				// A null file is described as "noname" here, but as "null" in openWriteFile.
				step.desc = "noname";
				ctx.profile.add(step);
			} else {
				if (ConfTrace.trace_filebody_enabled) {
					step.desc = profileFileContent(ctx, file.toString());
				} else {
					step.desc = file.toString();
				}
				ctx.profile.add(step);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static String profileFileContent(TraceContext ctx, String file) {
		// Setting disable_file_trace makes the FileInputStream opened below skip openReadFile
		// instead of re-entering it; finally restores the flag.
		ctx.disable_file_trace = true;
		try {
			// Only files ending with the configured postfix have their contents read.
			if (file.endsWith(ConfTrace.trace_filebody_postfix)) {
				File f = new File(file);
				if (f.exists() && f.length() > 0) {
					// Reads at most trace_filebody_length bytes, e.g. a 10000-byte file with a
					// limit of 1024 reads 1024 bytes.
					int len = Math.min((int) f.length(), ConfTrace.trace_filebody_length);
					byte[] buff = new byte[len];
					FileInputStream in = null;
					try {
						in = new FileInputStream(f);
						in.read(buff);
						// The description is the path, a newline, then the bytes decoded with the
						// default charset.
						return file + "\n" + new String(buff);
					} catch (Throwable t) {
					} finally {
						if (in != null)
							try {
								in.close();
							} catch (Exception e) {
							}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, or a file that does not qualify, falls back to the bare path.
			return file;
		} finally {
			ctx.disable_file_trace = false;
		}
		return file;
	}

	public static InputStream getSocketInputStream(InputStream in, Socket sock) {
		if (conf.trace_socket_timeout_enabled) {
			// The stream is wrapped only when socket timeout tracing is enabled.
			return new SocketInputStreamWrap(in, sock);
		}
		return in;
	}

	public static void startName(String className, String method, String firstString) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// Mode 0 uses the class name, 1 the method name, 2 the first string argument truncated
			// to 128 characters; other modes leave the name unchanged.
			switch (ConfHook.hook_httpc_name_mode) {
			case 0:
				ctx.httpc_update_name = className;
				break;
			case 1:
				ctx.httpc_update_name = method ;
				break;
			case 2:
				ctx.httpc_update_name = StringUtil.truncate(firstString, 128);
				break ;
			}
		}
	}

	public static void endName(Object returnValue) {
		// Modes 10 and above take the name from the hooked method's return value; a null return
		// keeps any earlier name.
		if (returnValue != null && ConfHook.hook_httpc_name_mode >= 10) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.httpc_update_name = StringUtil.truncate(returnValue.toString(), 128);
			}
		}
	}
}
