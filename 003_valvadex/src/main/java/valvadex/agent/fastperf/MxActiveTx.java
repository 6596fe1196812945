/*
 * Counts the trace contexts that are currently activated and adds to the pack how many fall in
 * each activity state and each elapsed-time band.
 */
package valvadex.agent.fastperf;

import java.util.Enumeration;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TagCountPack;

/**
 * collect active transaction info
 *
 */
class MxActiveTx {
	static void active_tx(TagCountPack p) {
		int tot = 0;
		int[] slice = new int[3];
		// Sized from active_stat_keys, whose order matches the indices used below.
		short[] active_stat = new short[MxActiveTx.active_stat_keys.length];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (TraceContext.isActivated(ctx) == false)
				continue;
			countingStatus(ctx, active_stat);
			int elapsed = ctx.getElapsedTime();
			// The bands use each context's own thresholds, e.g. yellow 3000 and red 8000 put an
			// elapsed time of 5000 in slice[1].
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
			} else {
				slice[2]++;
			}
			tot++;
		}
		p.put("act_method", active_stat[0]);
		p.put("act_sql", active_stat[1]);
		p.put("act_httpc", active_stat[2]);
		p.put("act_dbc", active_stat[3]);
		p.put("act_socket", active_stat[4]);

		p.put("active_tx_count", tot);
		p.put("active_tx_0", slice[0]);
		p.put("active_tx_3", slice[1]);
		p.put("active_tx_8", slice[2]);

	}

	public static final String[] active_stat_keys = { "method", "sql", "httpc", "dbc", "socket" };

	/**
	 * Checks are ordered and the first match wins, so a context with sql set counts as sql even if
	 * it is also connecting a socket; a context with no match counts as method.
	 */
	private static void countingStatus(TraceContext ctx, short[] active_stat) {
		if (ctx.sql != null) {
			active_stat[1]++;
		} else if (ctx.active_httpc_hash != 0) {
			active_stat[2]++;
		} else if (ctx.db_opening) {
			active_stat[3]++;
		} else if (ctx.socket_connecting) {
			active_stat[4]++;
		} else {
			active_stat[0]++;
		}
	}
}
