package valvadex.agent.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.util.ThreadUtil;

/**
 * A debugging aid (debug_cpu_enabled): every 10 s it logs the CPU time the threads used in that
 * time, the busiest first, and how much of it went to the agent's own threads, to tell the
 * agent's cost from the application's.
 */
public class CpuProfile extends Thread {
	private static CpuProfile instance;

	public static synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private static final long INTERVAL = 10000L;
	private static final int TOP = 10;

	private final ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
	private Map<Long, Long> last = new HashMap<Long, Long>();

	public void run() {
		while (true) {
			ThreadUtil.sleep(INTERVAL);
			if (ConfDebug.debug_cpu_enabled == false) {
				// Clearing makes the first period after re-enabling a baseline, not a delta since
				// the last enabled period.
				last.clear();
				continue;
			}
			try {
				process();
			} catch (Throwable t) {
				Logger.println("A171", 10, t);
			}
		}
	}

	private void process() {
		if (tmb.isThreadCpuTimeSupported() == false)
			return;
		long[] ids = tmb.getAllThreadIds();
		final Map<Long, Long> now = new HashMap<Long, Long>();
		final Map<Long, Long> used = new HashMap<Long, Long>();
		for (int i = 0; i < ids.length; i++) {
			long cpu = tmb.getThreadCpuTime(ids[i]);
			// -1 means the thread has ended or CPU time measurement is off. Such threads are left
			// out.
			if (cpu < 0)
				continue;
			now.put(ids[i], cpu);
			Long before = last.get(ids[i]);
			// a thread started in this period counts all its time
			used.put(ids[i], cpu - (before == null ? 0 : before));
		}
		// The first period only sets the baseline. Otherwise each thread's whole lifetime CPU
		// would be shown as used in 10 s.
		boolean first = last.isEmpty();
		// Replacing last with now drops threads that have ended.
		last = now;
		if (first)
			return;

		Long[] order = used.keySet().toArray(new Long[used.size()]);
		Arrays.sort(order, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				// Descending, the busiest first.
				return used.get(b).compareTo(used.get(a));
			}
		});
		long total = 0;
		long agent = 0;
		StringBuilder top = new StringBuilder();
		for (int i = 0; i < order.length; i++) {
			long ns = used.get(order[i]);
			// Null when the thread ended after its id was read.
			ThreadInfo ti = tmb.getThreadInfo(order[i]);
			String name = ti == null ? "?" : ti.getThreadName();
			total += ns;
			// the agent names its threads "ValvaDex-...", "Valvadex-..." or by their class
			if (name.toLowerCase().startsWith("valvadex")) {
				agent += ns;
			}
			// Only the top 10 with time are listed, but total and agent count every thread.
			if (i < TOP && ns > 0) {
				top.append("\n  ").append(ns / 1000000L).append("ms ").append(name).append(" (").append(order[i])
						.append(')');
			}
		}
		// Integer division: 2,500,000 ns shows as 2 ms.
		Logger.println("CpuProfile", "cpu " + total / 1000000L + "ms in " + INTERVAL / 1000 + "s, agent threads "
				+ agent / 1000000L + "ms" + top);
	}
}
