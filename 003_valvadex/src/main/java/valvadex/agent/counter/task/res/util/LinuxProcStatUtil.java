/*
 * Reads Linux /proc files to produce memory sizes, a process's resident memory and CPU use, and
 * system-wide CPU percentages. getMemory maps /proc/meminfo lines onto Memory fields through a
 * table of handlers keyed by label, scaling each value to bytes with toBytes. getProcRss
 * multiplies the resident page count from statm by a page size, found once through getconf and
 * then cached. getProcCpu and getCpu each compare a new reading with the one kept in static fields
 * from the previous call, so their first call only records a baseline and returns zeros, and that
 * baseline is shared by every caller.
 */
package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class LinuxProcStatUtil {
	/**
	 * Divisor that turns the elapsed milliseconds in getProcCpu into seconds.
	 */
	private final static double millistime = 1000.0;
	/**
	 * Previous sample used by getCpu; replaced on every successful read.
	 */
	private static CpuStatRaw lastCPUStatRaw;

	public static boolean isLinux() {
		return new File("/proc/stat").exists();
	}

	/**
	 * Cumulative tick counters from the aggregate cpu line of /proc/stat, stored in the order they
	 * appear there, plus the wall-clock time of the read.
	 */
	static class CpuStatRaw {
		public long timestamp;
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
		public long steal;
	}

	/**
	 * jiffies is the total tick difference between two samples and each float is a share of it in
	 * percent; pct counts everything except idle and iowait. All fields stay zero when getCpu has
	 * no earlier sample.
	 */
	public static class CPUStat {
		public long jiffies;
		public float pct;
		public float user;
		public float nice;
		public float system;
		public float idle;
		public float iowait;
		public float irq;
		public float softirq;
		public float steal;
	}

	public static class Memory {
		public long total;
		public long free;
		public long available;
		public long buffers;
		public long swapfree;
		public long swaptotal;
	}

	/**
	 * Keys include the trailing colon because they are matched against the first
	 * whitespace-separated word of a meminfo line; labels without a handler are ignored.
	 */
	static StringKeyLinkedMap<MemoryHandler> handler = new StringKeyLinkedMap<MemoryHandler>();
	static {
		handler.put("MemTotal:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.total = v;
			}
		});
		handler.put("MemFree:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.free = v;
			}
		});
		handler.put("MemAvailable:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.available = v;
			}
		});
		handler.put("Buffers:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.buffers = v;
			}
		});
		handler.put("SwapTotal:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.swaptotal = v;
			}
		});
		handler.put("SwapFree:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.swapfree = v;
			}
		});
	}

	public static Memory getMemory() {
		File file = new File("/proc", "meminfo");
		if (file == null || file.exists() == false)
			return null;

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(file));
			Memory memperf = new Memory();
			String line;
			while ((line = br.readLine()) != null) {
				String[] words = line.trim().split("[ \t\r\n]+");
				// Lines with no unit word, such as page counts, have fewer than three words and
				// are skipped.
				if (words == null || words.length < 3)
					continue;
				// For example "MemTotal: 16384 kB" gives 16384 * 1024 = 16777216 bytes.
				long value = Long.parseLong(words[1]) * toBytes(words[2]);
				MemoryHandler h = handler.get(words[0]);
				if (h != null) {
					h.set(memperf, value);
				}
			}
			return memperf;
		} catch (Throwable e) {
		} finally {
			FileUtil.close(br);
		}
		// Any read or parse failure yields null rather than a partly filled Memory.
		return null;
	}

	interface MemoryHandler {
		public void set(Memory memory, long value);
	}


	/**
	 * -1 means not yet looked up; a failed lookup stores 0, so it is not retried.
	 */
	private static int pageSize = -1;

	private static int checkPageSize() {
		Runtime rt = Runtime.getRuntime();
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		BufferedReader br = null;
		try {
			// getconf prints the page size in bytes, for example 4096.
			Process process = rt.exec(new String[] { "getconf", "PAGE_SIZE" });
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			if (line != null && line.length() > 0) {
				return Integer.parseInt(line);
			} else {
				Logger.println("LinuxProcStat","page size error ");
				return 0;
			}
		} catch (Exception e) {
			Logger.println("LinuxProcStat",e.toString());
		} finally {
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
			FileUtil.close(br);
		}
		return 0;
	}

	/**
	 * Returns resident memory in bytes from the second field of statm, or 0 when the file can't be
	 * read or parsed.
	 */
	public static long getProcRss(int pid) {
		String statmFile = "/proc/" + pid + "/statm";
		BufferedReader br = null;
		try {
			if (pageSize < 0) {
				pageSize = checkPageSize();
			}
			File file = new File(statmFile);
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split(" ");
				if (tokens != null && tokens.length > 2) {
					int rssPages = Integer.parseInt(tokens[1]);
					// A positive configured page size takes precedence over the detected one, for
					// example 2500 pages * 4096 = 10240000 bytes.
					if(ConfSysMon.linux_pagesize > 0) {
						return (long) rssPages * ConfSysMon.linux_pagesize;
					}
					return (long) rssPages * pageSize;
				}
			}
		} catch (Exception e) {
			Logger.println("LinuxProcStat",e.toString());
		} finally {
			FileUtil.close(br);
		}
		return 0;
	}

	/**
	 * Matching ignores case, so "kB" gives 1024; any other unit gives a factor of 1.
	 */
	private static long toBytes(String unit) {
		long ret;
		if ("tb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024 * 1024 * 1024;
		} else if ("gb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024 * 1024;
		} else if ("mb".equals(unit.toLowerCase())) {
			ret = 1024L * 1024;
		} else if ("kb".equals(unit.toLowerCase())) {
			ret = 1024L;
		} else {
			ret = 1;
		}
		return ret;
	}

	/**
	 * One baseline for getProcCpu, shared by calls for every pid.
	 */
	static long lastProcCpuTime = 0;
	static long lastTime = 0;

	public static float getProcCpu(int pid) {
		int ncpu = Runtime.getRuntime().availableProcessors();

		long now = System.currentTimeMillis();
		File file = new File("/proc/" + pid + "/stat");
		byte[] b = FileUtil.readAll(file);
		String s = new String(b);
		String[] words = StringUtil.tokenizer(s, " ");

		// Words 13 to 16 are the process's user and system times plus those of its waited-for
		// children, all in clock ticks.
		long uCpuTime = Long.parseLong(words[13]);
		long sCpuTime = Long.parseLong(words[14]);
		uCpuTime += Long.parseLong(words[15]);
		sCpuTime += Long.parseLong(words[16]);
		long totCpuTime = uCpuTime + sCpuTime;

		long oldCpuTime = lastProcCpuTime;

		// Ticks are converted to seconds at 100 per second.
		long scClkTck = 100L;
		double timediff = now - lastTime;
		lastTime = now;
		lastProcCpuTime = totCpuTime;
		// The new values are stored first, so a first call returns 0 yet still leaves a baseline
		// for the next.
		if (oldCpuTime <= 0 || timediff <= 0)
			return 0f;

		// Example: 50 ticks over 1000 ms on 4 CPUs gives 100 * 50 / 100 / 1.0 = 50, then 50 / 4 =
		// 12.5 percent of the whole machine.
		return (float) (100.0 * ((totCpuTime) - (oldCpuTime)) / scClkTck / (timediff / millistime)) / ncpu;
	}

	public static CPUStat getCpu() {
		CpuStatRaw rawCPUStat = new CpuStatRaw();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File("/proc","stat")));
			String line;
			line = br.readLine();
			String[] words = StringUtil.tokenizer(line, " ");
			// The first line must be the aggregate "cpu" line with at least eight counters after
			// the label.
			if (words.length <= 8 || !words[0].equals("cpu")) {
				return null;
			}
			rawCPUStat.timestamp = System.currentTimeMillis();
			rawCPUStat.user = Long.parseLong(words[1]);
			rawCPUStat.nice = Long.parseLong(words[2]);
			rawCPUStat.system = Long.parseLong(words[3]);
			rawCPUStat.idle = Long.parseLong(words[4]);
			rawCPUStat.iowait = Long.parseLong(words[5]);
			rawCPUStat.irq = Long.parseLong(words[6]);
			rawCPUStat.softirq = Long.parseLong(words[7]);
			rawCPUStat.steal = Long.parseLong(words[8]);
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(br);
		}
		// The old sample is taken before being replaced so the difference can be computed.
		CpuStatRaw oldRawCPUStat = lastCPUStatRaw;
		lastCPUStatRaw = rawCPUStat;
		CPUStat cpu = new CPUStat();

		if (oldRawCPUStat != null) {
			long user = rawCPUStat.user - oldRawCPUStat.user;
			long nice = rawCPUStat.nice - oldRawCPUStat.nice;
			long system = rawCPUStat.system - oldRawCPUStat.system;
			long idle = rawCPUStat.idle - oldRawCPUStat.idle;
			long iowait = rawCPUStat.iowait - oldRawCPUStat.iowait;
			long irq = rawCPUStat.irq - oldRawCPUStat.irq;
			long softirq = rawCPUStat.softirq - oldRawCPUStat.softirq;
			long steal = rawCPUStat.steal - oldRawCPUStat.steal;

			cpu.jiffies = user + nice + system + idle + iowait + irq + softirq + steal;
			// Example: deltas user 30, system 10, idle 60 give jiffies 100 and pct 40.
			cpu.pct = (float) (user + nice + system + irq + softirq + steal) * 100 / cpu.jiffies;
			cpu.user = (float) user * 100 / cpu.jiffies;
			cpu.nice = (float) nice * 100 / cpu.jiffies;
			cpu.system = (float) system * 100 / cpu.jiffies;
			cpu.idle = (float) idle * 100 / cpu.jiffies;
			cpu.iowait = (float) iowait * 100 / cpu.jiffies;
			cpu.irq = (float) irq * 100 / cpu.jiffies;
			cpu.softirq = (float) softirq * 100 / cpu.jiffies;
			cpu.steal = (float) steal * 100 / cpu.jiffies;
		}
		return cpu;
	}
}
