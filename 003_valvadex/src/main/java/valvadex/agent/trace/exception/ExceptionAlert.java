package valvadex.agent.trace.exception;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.EventPack;
import valvadex.util.BitUtil;
import valvadex.util.LongKeyLinkedMap;

/**
 * Error alerts as EventPacks. Each error (service, call target and error hash) may raise
 * exception_alert_buffer_size alerts; then it is silent for exception_alert_silent_time, and the
 * repeats held back are reported with its next alert. The record of errors is dropped every
 * exception_alert_ignore_reset_time.
 */
public class ExceptionAlert {

	private static ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	private static class Record {
		int count;
		int ignored;
		long silentUntil;
	}

	private static final int SERVICE = 1;
	private static final int HTTPC = 2;

	private final Configure conf = Configure.getInstance();
	/**
	 * intern makes a Record through create for a key not yet held. The table is capped at 1000
	 * records.
	 */
	private final LongKeyLinkedMap<Record> records = new LongKeyLinkedMap<Record>(1001, 1f) {
		protected Record create(long key) {
			return new Record();
		}
	}.setMax(1000);
	private long lastReset = System.currentTimeMillis();

	public static void resetIgnoreRecord() {
		instance.reset(System.currentTimeMillis());
	}

	synchronized void reset(long now) {
		// However often this is called, records is cleared at most once per
		// exception_alert_ignore_reset_time. Clearing ends every silence and drops the held-back
		// counts.
		if (now >= lastReset + conf.exception_alert_ignore_reset_time) {
			records.clear();
			lastReset = now;
		}
	}

	/**
	 * An error of a transaction: a status error (the caller checks
	 * exception_alert_status_error_enabled) or a thrown exception (exception_alert_service_enabled).
	 */
	public void service(TraceContext ctx, ErrorArg arg) {
		alert(SERVICE, "SERVICE_ERROR", ctx, arg, arg.status, null);
	}

	public void httpc(TraceContext ctx, ErrorArg arg) {
		if (conf.exception_alert_httpc_enabled) {
			alert(HTTPC, "HTTPC_ERROR", ctx, arg, arg.status, null);
		}
	}

	public void httpc(TraceContext ctx, ErrorArg arg, int status, String reason) {
		if (conf.exception_alert_httpc_enabled) {
			alert(HTTPC, "HTTPC_ERROR", ctx, arg, status, reason);
		}
	}

	private void alert(int kind, String title, TraceContext ctx, ErrorArg arg, int status, String reason) {
		int ignored;
		synchronized (this) {
			// kind enters the key, so the same error raised as SERVICE and as HTTPC is usually
			// counted apart.
			Record r = records.intern(BitUtil.composite(ctx.service_hash ^ arg.httpcHash, arg.txErrorCode ^ kind));
			long now = System.currentTimeMillis();
			// While the error is silent, a repeat is only counted and no pack is sent.
			if (now < r.silentUntil) {
				r.ignored++;
				return;
			}
			// With exception_alert_buffer_size 3, alerts 1, 2 and 3 go out and the third starts
			// the silence. At 1 or below, every alert starts one.
			if (++r.count >= conf.exception_alert_buffer_size) {
				r.count = 0;
				r.silentUntil = now + conf.exception_alert_silent_time;
			}
			// The count is taken and cleared under the lock, so each held-back repeat is reported
			// with one alert only.
			ignored = r.ignored;
			r.ignored = 0;
		}

		// The pack is built and sent outside the lock, so sending does not hold up other threads'
		// errors.
		EventPack e = new EventPack();
		e.title = title;
		e.level = (byte) arg.level;
		e.message = message(arg);
		e.attr.put("service", ctx.service_name);
		e.attr.put("txid", Long.toString(ctx.txid));
		// A status of 0 or below is left out.
		if (status > 0) {
			e.attr.put("status", Integer.toString(status));
		}
		if (reason != null) {
			e.attr.put("reason", reason);
		}
		if (kind == HTTPC) {
			if (ctx.httpc_url != null) {
				e.attr.put("url", ctx.httpc_url);
			}
			if (ctx.httpc_host != null) {
				e.attr.put("host", ctx.httpc_host);
			}
		}
		if (ignored > 0) {
			e.attr.put("ignored", Integer.toString(ignored));
		}
		DataPackSender.send(e);
	}

	/**
	 * Class and message, then up to exception_alert_stack_size stack lines of a thrown exception.
	 */
	private String message(ErrorArg arg) {
		StringBuilder sb = new StringBuilder();
		sb.append(arg.className);
		if (arg.message != null) {
			sb.append(": ").append(arg.message);
		}
		if (arg.exception != null) {
			StackTraceElement[] stack = arg.exception.getStackTrace();
			// A stack size of 0 or below adds no lines.
			int n = Math.min(stack.length, conf.exception_alert_stack_size);
			for (int i = 0; i < n; i++) {
				sb.append("\n\tat ").append(stack[i]);
			}
		}
		return sb.toString();
	}
}
