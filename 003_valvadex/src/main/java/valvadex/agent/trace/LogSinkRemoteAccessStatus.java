/*
 * Reports whether remote resources were reached, as LineLog records in the "#RemoteAccessStatus"
 * category sent through LogTracer. Database, HTTP-call and socket reports each check their
 * ConfLogSink enable flag first. They are then throttled, per key through capped maps of last-sent
 * times, except DB and socket errors, which share one timestamp each. dbcOk also remembers which
 * pool maps to which connection URL, so a later dbcError that only has the pool can tag the URL.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.ref.LONG;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntKeyLinkedMap;

public class LogSinkRemoteAccessStatus {
	private final static String REMOTE_ACCESS_STATUS = "#RemoteAccessStatus";

	/**
	 * Last OK report time per DB connection hash, capped at 1000 entries; create supplies a new
	 * LONG for an unseen hash.
	 */
	static IntKeyLinkedMap<LONG> lastOkDbcTime = new IntKeyLinkedMap<LONG>() {
		@Override
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(1000);

	/**
	 * Maps a pool's identity hash, or its class's hashCode when no pool is given, to the
	 * connection URL text for dbcError; capped at 500.
	 */
	private static IntKeyLinkedMap<String> hashDBcMap = new IntKeyLinkedMap<String>(107, 0.7f).setMax(500);

	public static void dbcOk(int dbc_hash, Object poolClass, Object pool) {
		if (ConfLogSink.logsink_rt_dbc_ok_enabled == false)
			return;
		long now = System.currentTimeMillis();
		LONG last = lastOkDbcTime.intern(dbc_hash);
		// Example: with a 60000 ms interval, an OK at t=0 blocks further OKs for that hash until
		// t=60000. The time is stored before the URL lookup, so an unknown hash also starts the
		// quiet period.
		if (now - last.value < ConfLogSink.logsink_rt_ok_interval)
			return;
		last.value = now;
		String dbc = DataTextAgent.DbcUrlMap.get(dbc_hash);
		if (dbc == null)
			return;
		// The pool object takes precedence over its class, so dbcError finds the URL only when
		// given the same pool, or the same class when no pool is passed.
		if (pool != null) {
			hashDBcMap.put(System.identityHashCode(pool), dbc);
		} else if (poolClass != null) {
			hashDBcMap.put(poolClass.hashCode(), dbc);
		}

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;
		lineLog.content = "ok";
		lineLog.tags.put("source", "db");
		lineLog.tags.put("level", "ok");
		lineLog.tags.put("dbc", dbc);

		LogTracer.send(lineLog);
	}

	static long last_dbc_error = 0;

	public static void dbcError(String message, Object poolClass, Object pool) {
		if (ConfLogSink.logsink_rt_dbc_error_enabled == false)
			return;
		long now = System.currentTimeMillis();
		// One timestamp covers all DB errors, so within the interval errors from any pool are
		// dropped, not only repeats.
		if ((now - last_dbc_error) < ConfLogSink.logsink_rt_error_interval)
			return;
		last_dbc_error = now;
		String dbc = null;
		if (pool != null) {
			dbc = hashDBcMap.get(System.identityHashCode(pool));
		} else if (poolClass != null) {
			dbc = hashDBcMap.get(poolClass.hashCode());
		}
		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;
		lineLog.content = message;
		lineLog.tags.put("source", "db");
		lineLog.tags.put("level", "error");
		// The dbc tag is omitted when dbcOk never mapped this pool or class.
		if (dbc != null) {
			lineLog.tags.put("dbc", dbc);
		}
		LogTracer.send(lineLog);

	}

	/**
	 * Separate per-host throttles for HTTP errors and HTTP OKs, keyed by the host name's hashCode
	 * and capped at 100; hosts with equal hashCodes share one slot.
	 */
	static IntKeyLinkedMap<LONG> lastErrLogTime = new IntKeyLinkedMap<LONG>() {
		@Override
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(100);

	static IntKeyLinkedMap<LONG> lastOkLogTime = new IntKeyLinkedMap<LONG>() {
		@Override
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(100);

	/**
	 * Error for a call that returned a status: content is "fail" and the status is tagged. The
	 * throwable overload uses the same lastErrLogTime, so both kinds for one host count toward one
	 * interval.
	 */
	public static void httpError(String hostName, String httpcUrl, HttpcStepX step) {
		if (ConfLogSink.logsink_rt_httpc_error_enabled == false) {
			return;
		}
		if (hostName == null) {
			return;
		}
		long now = System.currentTimeMillis();
		LONG last = lastErrLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;

		lineLog.content = "fail";
		lineLog.tags.put("source", "httpcall");
		lineLog.tags.put("level", "error");
		lineLog.tags.put("target", hostName);
		// Port and driver are tagged only when set, and the URL path goes into fields rather than
		// tags.
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}
		if (httpcUrl != null) {
			lineLog.fields.put("path", httpcUrl);
		}
		lineLog.tags.put("status", Integer.toString(step.status));
		LogTracer.send(lineLog);

	}

	public static void httpError(String hostName, String httpcUrl, HttpcStepX step, Throwable thr) {
		if (ConfLogSink.logsink_rt_httpc_error_enabled == false) {
			return;
		}
		if (hostName == null) {
			return;
		}

		long now = System.currentTimeMillis();
		LONG last = lastErrLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;
		// Content is the exception message, which may be null; the simple class name goes into the
		// exception tag.
		lineLog.content = thr.getMessage();
		lineLog.tags.put("source", "httpcall");
		lineLog.tags.put("level", "error");
		lineLog.tags.put("target", hostName);
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}
		if (httpcUrl != null) {
			lineLog.fields.put("path", httpcUrl);
		}

		lineLog.tags.put("exception", nameOnly(thr));

		LogTracer.send(lineLog);
	}

	private static String nameOnly(Throwable thr) {
		String className = thr.getClass().getName();
		// Example: java.net.ConnectException becomes ConnectException, while a name with no dot is
		// returned whole.
		int x = className.lastIndexOf('.');
		if (x > 0) {
			return className.substring(x + 1);
		}
		return className;
	}

	static long last_socket_error;

	public static void socketError(String level, byte[] ip, int port, String message) {
		if (ConfLogSink.logsink_rt_socket_enabled == false) {
			return;
		}

		long now = System.currentTimeMillis();
		// Socket errors share one timestamp across all targets and levels, although the level
		// comes from the caller.
		if (now - last_socket_error < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last_socket_error = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;
		lineLog.content = message;
		lineLog.tags.put("source", "socket");
		lineLog.tags.put("level", level);
		if (ip != null)
			lineLog.tags.put("target", IPUtil.toString(ip));
		if (port > 0)
			lineLog.tags.put("port", Integer.toString(port));
		LogTracer.send(lineLog);

	}

	public static void httpOk(String hostName, HttpcStepX step) {
		if (ConfLogSink.logsink_rt_httpc_ok_enabled == false) {
			return;
		}
		if (hostName == null) {
			return;
		}
		long now = System.currentTimeMillis();
		LONG last = lastOkLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_ok_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = REMOTE_ACCESS_STATUS;
		lineLog.content = "ok";
		lineLog.tags.put("source", "httpcall");
		lineLog.tags.put("level", "ok");
		// OK reports carry the status but no path field.
		lineLog.tags.put("status", Integer.toString(step.status));
		lineLog.tags.put("target", hostName);
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}
		LogTracer.send(lineLog);
	}

}
