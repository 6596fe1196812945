package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ThreadUtil {
	/**
	 * Sleeps, ignoring interruption.
	 */
	public static void sleep(long ms) {
		// Thread.sleep clears the interrupt flag when it throws, so the caller cannot tell the
		// sleep was cut short.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Closing flushes the writer into sw before it is read.
		pw.close();
		return sw.toString();
	}

	/**
	 * The name an agent thread gets from its class, e.g. "ValvaDex-ControlHandler".
	 */
	public static String getName(Object o) {
		String name = o.getClass().getName();
		// Only the part after the last '.'; a nested class keeps its '$', e.g. "Outer$Inner".
		return "ValvaDex-" + name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Every live thread as parallel lists: id, name, stat (Thread.State), cpu (ms, -1 when not
	 * measured).
	 */
	public static MapValue getThreadList() {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		// Without a depth no stacks are taken, which keeps the list cheap.
		ThreadInfo[] infos = tmb.getThreadInfo(tmb.getAllThreadIds());
		MapValue m = new MapValue();
		ListValue id = m.newList("id");
		ListValue name = m.newList("name");
		ListValue stat = m.newList("stat");
		ListValue cpu = m.newList("cpu");
		for (int i = 0; i < infos.length; i++) {
			// a thread that ended after getAllThreadIds has no info
			if (infos[i] == null)
				continue;
			id.add(infos[i].getThreadId());
			name.add(infos[i].getThreadName());
			stat.add(infos[i].getThreadState().toString());
			// One entry per listed thread in each list, so index i is the same thread in all four.
			cpu.add(cpuMillis(tmb, infos[i].getThreadId()));
		}
		return m;
	}

	/**
	 * One thread: its state, lock, wait and block figures and the full stack; "error" when no
	 * live thread has that id.
	 */
	public static MapValue getThreadDetail(long id) {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		MapValue m = new MapValue();
		m.put("id", id);
		// Integer.MAX_VALUE takes the whole stack. Ids of 0 or less are not looked up, as
		// getThreadInfo rejects them.
		ThreadInfo info = id > 0 ? tmb.getThreadInfo(id, Integer.MAX_VALUE) : null;
		if (info == null) {
			m.put("error", "no thread " + id);
			return m;
		}
		m.put("name", info.getThreadName());
		m.put("stat", info.getThreadState().toString());
		m.put("cpu", cpuMillis(tmb, id));
		// Lock and owner names are null when the thread waits on nothing; stored as "" instead.
		m.put("lock_name", info.getLockName() == null ? "" : info.getLockName());
		m.put("lock_owner_id", info.getLockOwnerId());
		m.put("lock_owner_name", info.getLockOwnerName() == null ? "" : info.getLockOwnerName());
		m.put("blocked_count", info.getBlockedCount());
		// The times are -1 unless thread contention monitoring is enabled.
		m.put("blocked_time", info.getBlockedTime());
		m.put("waited_count", info.getWaitedCount());
		m.put("waited_time", info.getWaitedTime());
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = info.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			// Frames in printStackTrace style, a tab and "at " before each.
			sb.append("\tat ").append(stack[i]).append('\n');
		}
		m.put("stack", sb.toString());
		return m;
	}

	private static long cpuMillis(ThreadMXBean tmb, long id) {
		try {
			long t = tmb.getThreadCpuTime(id);
			// -1 when not measured, else ns cut to ms; an unsupported or failing call also gives
			// -1.
			return t < 0 ? -1 : t / 1000000L;
		} catch (Throwable e) {
			return -1;
		}
	}
}
