package valvadex.xtra.oshi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;
import oshi.software.os.InternetProtocolStats.IPConnection;
import oshi.software.os.InternetProtocolStats.TcpState;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;
import valvadex.util.SysJMX;

/**
 * The agent's IOshi over OSHI, loaded by OshiFactory from the lib4 folder it extracts beside the
 * agent jar (OSHI, JNA and SLF4J's API). Every figure is in % of the whole machine; the CPU
 * figures are the use since the previous call (0 on the first).
 */
public class OshiMain implements IOshi {
	private final HardwareAbstractionLayer hal;
	private final OperatingSystem os;
	private final int ncpu;
	private long[] lastTicks;
	private final Map<Integer, OSProcess> lastProc = new HashMap<Integer, OSProcess>();

	public OshiMain() {
		SystemInfo si = new SystemInfo();
		hal = si.getHardware();
		os = si.getOperatingSystem();
		// The logical CPU count scales procCpu down to a share of the whole machine.
		ncpu = hal.getProcessor().getLogicalProcessorCount();
	}

	public int pid() {
		return os.getProcessId();
	}

	public synchronized Cpu getCpu() {
		Cpu c = new Cpu();
		long[] ticks = hal.getProcessor().getSystemCpuLoadTicks();
		long[] last = lastTicks;
		// The new ticks are kept before any early return, so the next call always measures from
		// this one.
		lastTicks = ticks;
		if (last == null)
			return c;
		long total = 0;
		long[] d = new long[ticks.length];
		for (int i = 0; i < ticks.length; i++) {
			// A counter that went backwards counts as 0, so no share comes out negative.
			d[i] = Math.max(0, ticks[i] - last[i]);
			total += d[i];
		}
		// If no ticks passed between two calls, nothing is set; this also avoids dividing by zero.
		if (total == 0)
			return c;
		c.user = pct(d, TickType.USER, total);
		c.nice = pct(d, TickType.NICE, total);
		c.sys = pct(d, TickType.SYSTEM, total);
		c.idle = pct(d, TickType.IDLE, total);
		c.wait = pct(d, TickType.IOWAIT, total);
		c.irq = pct(d, TickType.IRQ, total);
		c.softirq = pct(d, TickType.SOFTIRQ, total);
		c.stolen = pct(d, TickType.STEAL, total);
		// busy is everything but idle and I/O wait, as LinuxProcStatUtil counts it
		c.total = 100f - c.idle - c.wait;
		// Deltas of user 30, idle 60 and iowait 10 make total 100, so user is 30 and total is 100
		// - 60 - 10 = 30.
		return c;
	}

	private static float pct(long[] d, TickType t, long total) {
		// getIndex is the tick type's position in the array from getSystemCpuLoadTicks.
		return d[t.getIndex()] * 100f / total;
	}

	public float mem() {
		GlobalMemory m = hal.getMemory();
		long total = m.getTotal();
		// With 16 GB total and 4 GB available, this gives 75.
		return total > 0 ? (total - m.getAvailable()) * 100f / total : 0;
	}

	public float swap() {
		VirtualMemory v = hal.getMemory().getVirtualMemory();
		long total = v.getSwapTotal();
		return total > 0 ? v.getSwapUsed() * 100f / total : 0;
	}

	/**
	 * The used share of the file store mounted nearest above dir.
	 */
	public float disk(String dir) {
		String path;
		try {
			path = new File(dir).getCanonicalPath();
		} catch (IOException e) {
			path = new File(dir).getAbsolutePath();
		}
		OSFileStore best = null;
		List<OSFileStore> stores = os.getFileSystem().getFileStores();
		for (int i = 0; i < stores.size(); i++) {
			OSFileStore s = stores.get(i);
			String mount = s.getMount();
			if (mount == null || path.startsWith(mount) == false)
				continue;
			// The longest mount that prefixes the path wins. For "/data/x" with mounts "/" and
			// "/data", "/data" is used.
			if (best == null || mount.length() > best.getMount().length())
				best = s;
		}
		if (best == null)
			return 0;
		// as df counts it: the space reserved for the super user is neither used nor available
		long used = best.getTotalSpace() - best.getFreeSpace();
		// With total 100, free 10 and usable 5, used is 90 and size is 95, which gives 94.7%.
		long size = used + best.getUsableSpace();
		return size > 0 ? used * 100f / size : 0;
	}

	public synchronized float procCpu(int pid) {
		OSProcess p = os.getProcess(pid);
		if (p == null)
			return 0;
		// The newest snapshot replaces the last one, so the first call for a pid gives 0. Entries
		// stay in the map for every pid ever asked about.
		OSProcess last = lastProc.put(pid, p);
		// A load of 2.0 on 8 CPUs gives 2.0 * 100 / 8 = 25.
		if (last == null)
			return 0;
		// the load is in CPUs: the process's share of the machine is that over the CPU count
		return (float) (p.getProcessCpuLoadBetweenTicks(last) * 100 / ncpu);
	}

	public long procMemRss(int pid) {
		OSProcess p = os.getProcess(pid);
		return p == null ? 0 : p.getResidentMemory();
	}

	/**
	 * One pack (category oshi_netstat_category) with the machine's TCP connections by state, each
	 * named oshi_netstat_prefix plus the state in lower case, and their total.
	 */
	public List<TagCountPack> netstat() {
		List<IPConnection> conns = os.getInternetProtocolStats().getConnections();
		TcpState[] states = TcpState.values();
		long[] count = new long[states.length];
		long total = 0;
		for (int i = 0; i < conns.size(); i++) {
			TcpState s = conns.get(i).getState();
			// UDP entries have no state
			if (s == null || s == TcpState.NONE)
				continue;
			// Counts are indexed by ordinal over TcpState.values(), so index i in the loop below
			// names the same state.
			count[s.ordinal()]++;
			total++;
		}
		TagCountPack p = new TagCountPack();
		// Time is cut to whole seconds, so 12345 ms becomes 12000.
		p.time = System.currentTimeMillis() / 1000L * 1000L;
		p.category = ConfSysMon.oshi_netstat_category;
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("pid", SysJMX.getProcessPID());
		String prefix = ConfSysMon.oshi_netstat_prefix;
		for (int i = 0; i < states.length; i++) {
			// NONE is never counted and not written, so total is the sum of the states written.
			if (states[i] != TcpState.NONE) {
				p.put(prefix + states[i].name().toLowerCase(), count[i]);
			}
		}
		p.put(prefix + "total", total);
		List<TagCountPack> out = new ArrayList<TagCountPack>(1);
		out.add(p);
		return out;
	}
}
