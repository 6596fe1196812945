package valvadex.agent.control;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The transactions running now, for the control commands 9, 25 and 26.
 */
public class ActiveTx {

	private static final Configure conf = Configure.getInstance();

	/**
	 * Active transactions that have run for at least mintime ms, the oldest first, at most
	 * maxcount of them (all when maxcount is 0 or less), as parallel lists.
	 */
	public static MapValue getActiveTxList(int mintime, int maxcount) {
		List<TraceContext> list = new ArrayList<TraceContext>();
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (TraceContext.isActivated(ctx) && ctx.getElapsedTime() >= mintime) {
				list.add(ctx);
			}
		}
		Collections.sort(list, new Comparator<TraceContext>() {
			public int compare(TraceContext a, TraceContext b) {
				// Compares instead of subtracting, so a large startTime gap cannot overflow the
				// int result.
				return a.startTime < b.startTime ? -1 : (a.startTime == b.startTime ? 0 : 1);
			}
		});
		if (maxcount > 0 && list.size() > maxcount) {
			// subList is a view of the sorted list; toList only reads it.
			list = list.subList(0, maxcount);
		}
		return toList(list);
	}

	/**
	 * The contexts as the parallel lists of the active transaction list.
	 */
	static MapValue toList(List<TraceContext> list) {
		MapValue m = new MapValue();
		ListValue txid = m.newList("txid");
		ListValue threadId = m.newList("thread_id");
		ListValue threadName = m.newList("thread_name");
		ListValue service = m.newList("service");
		ListValue elapsed = m.newList("elapsed");
		ListValue cpu = m.newList("cpu");
		ListValue state = m.newList("state");
		ListValue sql = m.newList("sql");
		ListValue httpc = m.newList("httpc");
		ListValue ip = m.newList("ip");
		ListValue login = m.newList("login");

		// Each context adds exactly one entry to every list, keeping them the same length so index
		// i is one transaction.
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		for (int i = 0; i < list.size(); i++) {
			TraceContext ctx = list.get(i);
			// ctx.thread is read once so it cannot turn null between the check and the call.
			Thread t = ctx.thread;
			txid.add(ctx.txid);
			threadId.add(t == null ? 0 : t.getId());
			threadName.add(t == null ? "" : t.getName());
			service.add(getServiceName(ctx));
			elapsed.add(ctx.getElapsedTime());
			cpu.add(getCpu(tmb, ctx));
			state.add(getState(ctx));
			// 0 means no SQL is running.
			sql.add(ctx.sql == null ? 0 : ctx.sql.hash);
			httpc.add(ctx.httpc_url == null ? "" : ctx.httpc_url);
			ip.add(ctx.remoteAddr == null ? "" : ctx.remoteAddr);
			login.add(ctx.login == null ? "" : ctx.login);
		}
		return m;
	}

	/**
	 * One active transaction with what it runs now and its thread; "error" when no active
	 * transaction has that id.
	 */
	public static MapValue getActiveTxDetail(long txid) {
		MapValue m = new MapValue();
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (TraceContext.isActivated(ctx) == false) {
			m.put("error", "no active transaction " + txid);
			return m;
		}
		m.put("txid", ctx.txid);
		m.put("service", getServiceName(ctx));
		m.put("start_time", ctx.startTime);
		// Read once so elapsed and sql_elapsed use the same moment.
		int elapsed = ctx.getElapsedTime();
		m.put("elapsed", elapsed);
		m.put("cpu", getCpu(ManagementFactory.getThreadMXBean(), ctx));
		m.put("state", getState(ctx));
		if (ctx.http_method != null) {
			m.put("http_method", ctx.http_method);
		}
		if (ctx.remoteAddr != null) {
			m.put("ip", ctx.remoteAddr);
		}
		if (ctx.login != null) {
			m.put("login", ctx.login);
		}
		if (ctx.userAgentString != null) {
			m.put("user_agent", ctx.userAgentString);
		}
		m.put("sql_count", ctx.sql_count);
		m.put("sql_time", ctx.sql_time);
		m.put("httpc_count", ctx.httpc_count);
		m.put("httpc_time", ctx.httpc_time);
		if (ctx.sql != null) {
			m.put("sql", ctx.sql.hash);
			// sql.start_time counts ms from the transaction start: elapsed 5000 and start_time
			// 3200 give 1800 ms in the current SQL.
			m.put("sql_elapsed", elapsed - ctx.sql.start_time);
		}
		if (ctx.httpc_url != null) {
			m.put("httpc_url", ctx.httpc_url);
			if (ctx.httpc_host != null) {
				m.put("httpc_host", ctx.httpc_host);
			}
		}
		if (ctx.mtid != 0) {
			m.put("mtid", ctx.mtid);
			m.put("mcaller_txid", ctx.mcaller_txid);
		}
		Thread t = ctx.thread;
		if (t != null) {
			m.put("thread", ThreadUtil.getThreadDetail(t.getId()));
		}
		return m;
	}

	/**
	 * The stack of the thread running the transaction now; null when the transaction is no
	 * longer active.
	 */
	public static Value getCallStackOnly(long txid) {
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (TraceContext.isActivated(ctx) == false) {
			return null;
		}
		Thread t = ctx.thread;
		if (t == null) {
			return null;
		}
		// The stack is taken while the thread keeps running, so it can already be past the
		// transaction.
		StackTraceElement[] stack = t.getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(t.getName()).append("\" id=").append(t.getId()).append(' ').append(t.getState()).append('\n');
		for (int i = 0; i < stack.length; i++) {
			sb.append("\tat ").append(stack[i]).append('\n');
		}
		return new TextValue(sb.toString());
	}

	/**
	 * The service name, or the URL before normalization when actx_origin_url_enabled, with the
	 * query string cut to http_query_max_length when active_http_query_enabled.
	 */
	private static String getServiceName(TraceContext ctx) {
		String name = ctx.service_name;
		if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
			name = ctx.origin_url;
		}
		if (name == null) {
			name = "";
		}
		if (conf.active_http_query_enabled && StringUtil.isNotEmpty(ctx.http_query)) {
			name = name + "?" + StringUtil.limiting(ctx.http_query, conf.http_query_max_length);
		}
		return name;
	}

	/**
	 * What the transaction waits on, in the order the active-transaction counter checks it.
	 */
	private static String getState(TraceContext ctx) {
		// The first match wins, so a transaction inside SQL that is also marked as opening a
		// connection reports "sql".
		if (ctx.sql != null) {
			return "sql";
		} else if (ctx.active_httpc_hash != 0) {
			return "httpc";
		} else if (ctx.db_opening) {
			return "dbc";
		} else if (ctx.socket_connecting) {
			return "socket";
		}
		return "method";
	}

	/**
	 * CPU ms the thread used since the transaction started; 0 when the start was not measured.
	 */
	private static long getCpu(ThreadMXBean tmb, TraceContext ctx) {
		Thread t = ctx.thread;
		if (t == null || ctx.start_cpu <= 0) {
			return 0;
		}
		// getThreadCpuTime throws UnsupportedOperationException where thread CPU time is not
		// supported; that case gives 0.
		try {
			long nano = tmb.getThreadCpuTime(t.getId());
			// Thread CPU ns to ms, minus start_cpu in ms: 2,500,000,000 ns with start_cpu 1200
			// gives 1300. A negative value means the thread has ended or measurement is off,
			// reported as 0.
			return nano < 0 ? 0 : nano / 1000000L - ctx.start_cpu;
		} catch (Throwable e) {
			return 0;
		}
	}
}
