/*
 * Keeps running counters per instrumented method in a fixed table, with indexes handed out by add.
 * Each call pairs start and end, which share a TIME token that carries the table index and start
 * readings. Counts, time, CPU, allocation and errors pile up until reset zeroes them. getEntry
 * pages through the table for reporting.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMethodStat;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class MethodStat {
	/**
	 * Counters for one method; time is in milliseconds, and cpu and mem are JMX thread deltas
	 * summed over calls.
	 */
	static class Ctx {

		public Ctx(int hash, String name) {
			this.hash = hash;
			this.name = name;
			this.init_time = System.currentTimeMillis();
		}

		private long time;
		public long cpu;
		public long mem;
		private long count;
		private int hash;
		private String name;
		private long error;
		private long init_time;
		public int active;
		public String errorMessage;
	}

	/**
	 * Maps a method hash to its table slot; the null value -1 lets add tell unknown hashes from
	 * slot 0.
	 */
	private static IntIntMap idxTable = new IntIntMap().setNullValue(-1);
	/**
	 * Fixed capacity; once 4000 methods are registered add returns -1 and nothing more is tracked.
	 */
	private static Ctx[] table = new Ctx[4000];
	private static int size = 0;
	private static long reset_time = System.currentTimeMillis();

	/**
	 * Refreshed through the ConfObserver callback so configuration changes take effect without a
	 * restart.
	 */
	private static boolean resOn = ConfMethodStat.method_stat_res_enabled;
	static {
		ConfObserver.add("MethodStat", new Runnable() {
			public void run() {
				resOn = ConfMethodStat.method_stat_res_enabled;
			}
		});

	}

	/**
	 * Synchronized so two threads registering the same hash get one slot; a repeated hash returns
	 * its existing index.
	 */
	public static synchronized int add(int hash, String name) {
		int idx = idxTable.get(hash);
		if (idx >= 0)
			return idx;
		if (size >= table.length)
			return -1;
		idx = size;
		table[idx] = new Ctx(hash, name);
		idxTable.put(hash, idx);
		size++;
		return idx;
	}

	/**
	 * Per-call token; scpu and smem stay 0 unless resource measurement was on at start.
	 */
	static class TIME {
		int inx;
		long stime;
		long scpu;
		long smem;

		public TIME(int inx, long stime) {
			this.inx = inx;
			this.stime = stime;
		}

	}

	public static int size() {
		return size;
	}

	/**
	 * Expects an index returned by add; the active count rises here and falls in end.
	 */
	public static Object start(int inx) {
		TIME t = new TIME(inx, System.currentTimeMillis());
		table[inx].active++;
		if (resOn) {
			t.scpu = SysJMX.getCurrentThreadCPUnano();
			t.smem = SysJMX.getCurrentThreadAllocBytes();
		}
		return t;
	}

	/**
	 * A zero start reading means CPU or memory was not sampled, so that delta is skipped. Failures
	 * while updating are swallowed so instrumented code is never disturbed.
	 */
	public static void end(Object stat, Throwable thr) {
		try {
			TIME t = (TIME) stat;
			Ctx x = table[t.inx];
			x.active--;
			x.count++;
			x.time += (System.currentTimeMillis() - t.stime);
			if (t.scpu > 0)
				x.cpu += SysJMX.getCurrentThreadCPUnano() - t.scpu;
			if (t.smem > 0)
				x.mem += SysJMX.getCurrentThreadAllocBytes() - t.smem;
			if (thr != null) {
				x.error++;
				x.errorMessage = thr.toString();
			}
		} catch (Throwable e) {
			
		}
	}

	/**
	 * Zeroes counters in place and keeps registrations, so indexes stay valid; init_time becomes
	 * the reset moment.
	 */
	public static void reset() {
		reset_time = System.currentTimeMillis();
		try {
			for (int i = 0; i < size; i++) {
				Ctx x = table[i];
				if (x == null)
					return;
				x.active = 0;
				x.count = 0;
				x.error = 0;
				x.time = 0;
				x.cpu = 0;
				x.mem = 0;
				x.errorMessage = null;
				x.init_time = reset_time; 
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns column lists that share row order. Scanning starts at startIndex and stops once max
	 * rows match or the table ends. A max of 0 or less means 100, and an empty filter matches
	 * every name.
	 */
	public static MapValue getEntry(int startIndex, int max, String filter) {
		if (max <= 0)
			max = 100;
		if (StringUtil.isEmpty(filter))
			filter = null;
		MapValue m = new MapValue();
		ListValue index = m.newList("index");
		ListValue hash = m.newList("hash");
		ListValue name = m.newList("name");
		ListValue count = m.newList("count");
		ListValue error = m.newList("error");
		ListValue timeavg = m.newList("time_avg");
		ListValue timesum = m.newList("time_sum");
		ListValue initTime = m.newList("init_time"); 
		ListValue cpu_sum = m.newList("cpu_sum");
		ListValue mem_sum = m.newList("mem_sum");
		ListValue errorMessage = m.newList("errorMessage");

		int rowCount = 0;
		int len = size;
		for (int i = startIndex; hash.size() < max && i < len; i++) {
			Ctx x = table[i];
			if (filter != null) {
				if (x.name.indexOf(filter) < 0)
					continue;
			}
			rowCount++;
			index.add(i);
			hash.add(x.hash);
			name.add(x.name);
			count.add(x.count);
			error.add(x.error);
			// Average in milliseconds; a method never completed reports 0 instead of dividing by
			// zero.
			timeavg.add(x.count == 0 ? 0 : x.time / x.count);
			timesum.add(x.time);
			initTime.add(x.init_time);
			cpu_sum.add(x.cpu);
			mem_sum.add(x.mem);
			errorMessage.add(x.errorMessage == null ? "" : x.errorMessage);
		}
		m.put("resetTime", reset_time);
		m.put("totalCount", size);
		m.put("rowCount", rowCount);
		return m;
	}
}
