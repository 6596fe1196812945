package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.LongtimeActiveWarning;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;

/**
 * Counts the transactions running at the end of the interval, by elapsed time against each
 * context's yellow and red times, and meters what they are doing for MeterActiveX (their callers,
 * the SQL and HTTP calls in progress), which ServiceTransaction, ServiceSql and ServiceHttpCall
 * read. Also where the long-running watch starts, too many active transactions are reported and
 * hung threads are stopped (auto_thread_kill_*).
 */
public class ServiceActiveTransaction implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		if (conf.long_active_alert_limit > 0) {
			// Only the instance is asked for; creating it starts the long-running watch once the
			// limit is positive.
			LongtimeActiveWarning.getInstance();
		}
		boolean actx_meter = conf.actx_meter_enabled;
		boolean slice_meter = conf.actx_slice_meter_enabled;
		MeterActiveX meter = MeterActiveX.getInstance();
		if (actx_meter) {
			// Cleared each cycle, so the meter holds only the transactions seen in this pass.
			meter.reinit();
		}

		// [0] below yellow, [1] from yellow to below red, [2] red or more. E.g. yellow 3000, red
		// 8000, elapsed 5000 counts in [1].
		short[] slice = new short[3];
		int count = 0;
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (TraceContext.isActivated(ctx) == false)
				continue;
			int elapsed = ctx.getElapsedTime();
			// A transaction whose end never came (its thread died or was pooled without the end
			// hook) stops being counted after tx_active_timeout.
			if (conf.tx_active_timeout > 0 && elapsed > conf.tx_active_timeout) {
				// An ended context is left out of the count and the meters, and no thread kill is
				// tried for it.
				TraceContextManager.end(ctx.txid);
				continue;
			}
			count++;
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
			} else {
				slice[2]++;
			}
			// Done for every counted transaction, whether or not the active meter is on.
			MeterUsers.addActive(ctx.wclientId);

			if (actx_meter) {
				meter.addTx(ctx.mcaller_pcode, ctx.mcaller_okind, ctx.mcaller_oid);
				SqlStepX sql = ctx.sql;
				// A dbc of 0 means no connection is known, so the statement is not metered.
				if (sql != null && sql.dbc != 0) {
					if (slice_meter)
						meter.addSql(sql.dbc, elapsed - sql.start_time);
					else
						meter.addSql(sql.dbc);
				}
				int host = ctx.httpc_host_hash;
				// Counted only while a call is in progress and its host is known.
				if (ctx.active_httpc_hash != 0 && host != 0) {
					if (slice_meter)
						meter.addHttpc(host, elapsed - ctx.httpc_stime);
					else
						meter.addHttpc(host);
				}
			}
			if (conf.auto_thread_kill_enabled) {
				autoThreadKill(ctx, elapsed);
			}
		}
		// A new array every cycle, so the pack shares nothing with the next count.
		p.active_tx_slice = slice;
		p.active_tx_count = count;

		if (conf.too_many_actx_alert_enabled) {
			Alert.checkTooManyActiveTx(count);
		}
	}

	/**
	 * Stops the thread of a transaction running past auto_thread_kill_elapsed (only for the hosts
	 * of auto_thread_kill_domain when it is set), and reports it when
	 * auto_thread_kill_warning_enabled.
	 */
	private void autoThreadKill(TraceContext ctx, int elapsed) {
		// A limit of 0 or less turns killing off.
		if (conf.auto_thread_kill_elapsed <= 0 || elapsed < conf.auto_thread_kill_elapsed)
			return;
		// An empty domain set applies the kill to every host.
		if (conf.auto_thread_kill_domain.size() > 0 && conf.auto_thread_kill_domain.contains(ctx.http_host_hash) == false)
			return;
		Thread t = ctx.thread;
		// The collector never stops its own thread.
		if (t == null || t == Thread.currentThread())
			return;
		String msg = "auto thread kill: " + ctx.service_name + " thread=" + t.getName() + "(" + t.getId() + ") elapsed="
				+ elapsed + "ms";
		Logger.println("A162", 10, msg);
		if (conf.auto_thread_kill_warning_enabled) {
			Alert.autoThreadKill(ctx.service_name, t.getId(), t.getName(), elapsed, msg);
		}
		// The context goes from the active list with its thread, even when the thread survives.
		TraceContextManager.end(ctx.txid);
		stop(t);
	}

	@SuppressWarnings("deprecation")
	private static void stop(Thread t) {
		try {
			t.stop();
		} catch (Throwable e) {
			// Thread.stop is unsupported from Java 20 on: interrupting is all that is left.
			t.interrupt();
		}
	}
}
