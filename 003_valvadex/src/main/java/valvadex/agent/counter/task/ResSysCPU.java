package valvadex.agent.counter.task;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.agent.counter.task.res.util.ShellClientThread;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.Swap;

/**
 * The machine's CPU (total, system, user), memory, swap and disk use in %, from the source
 * ConfSysMon.findType chooses: /proc (linux_proc_stat_enabled), the ShellPerf plugin over
 * shell_perf_command (shell_perf_enabled), OSHI (oshi_enabled), Sigar (sigar_enabled), or else the
 * JVM's operating system bean. The CPU figures are scaled by correction_factor_cpu. Raises the
 * HIGH_CPU_USAGE event after cpu_event_duration ms at cpu_event_percent or more, and
 * HIGH_DISK_USAGE at disk_event_percent or more.
 */
public class ResSysCPU implements ICounterTask {
	/**
	 * Shared by all instances and created once under the class lock, since loading the native
	 * module is costly.
	 */
	private static ISigar sigar;
	private static IOshi oshi;

	/** The Sigar module, loaded on first use (the dummy when it cannot be loaded). */
	static synchronized ISigar sigar() {
		if (sigar == null) {
			sigar = SigarFactory.create();
			Logger.println("A163", "sigar " + (sigar.isOk() ? "loaded" : "not available " + sigar.getError()));
		}
		return sigar;
	}

	/**
	 * Created on first use under the same lock as sigar().
	 */
	static synchronized IOshi oshi() {
		if (oshi == null) {
			oshi = OshiFactory.create();
		}
		return oshi;
	}

	/**
	 * 0 while the CPU is below cpu_event_percent; otherwise the time it first reached it.
	 */
	private long cpuOverSince = 0;
	/**
	 * Shared by the Sigar and OSHI paths: the disk is read at most once per interval, and the
	 * cached value is reported in between. With 0 the first call always reads.
	 */
	private long lastDiskTime = 0;
	private float lastDisk = 0;

	public void process(CounterPack1 p) {
		switch (ConfSysMon.findType()) {
		case SYSTYPE.LINUX:
			linux(p);
			break;
		case SYSTYPE.SHELL:
			shell(p);
			break;
		case SYSTYPE.SIGAR:
			sigar(p);
			break;
		case SYSTYPE.OSHI:
			oshi(p);
			break;
		default:
			// The JVM bean gives no disk figure, so it is taken from the file system holding the
			// working directory.
			jmx(p);
			p.disk = fileStoreUse(".");
		}
		// Applied after whichever source ran, and before the events, so the thresholds compare
		// scaled values. E.g. factor 0.5 turns 80 into 40.
		float f = ConfSysMon.correction_factor_cpu;
		p.cpu *= f;
		p.cpu_sys *= f;
		p.cpu_usr *= f;

		if (ConfSysMon.cpu_event_enabled) {
			checkCpu(p.cpu);
		} else {
			cpuOverSince = 0;
		}
		// No duration here: every cycle at or above the threshold raises the event.
		if (ConfSysMon.disk_event_enabled && p.disk >= ConfSysMon.disk_event_percent) {
			Alert.diskRate(p.disk);
		}
	}

	private void checkCpu(float cpu) {
		// Falling below restarts the wait, so the duration must pass in one unbroken stretch.
		if (cpu < ConfSysMon.cpu_event_percent) {
			cpuOverSince = 0;
			return;
		}
		long now = System.currentTimeMillis();
		if (cpuOverSince == 0)
			cpuOverSince = now;
		if (now - cpuOverSince >= ConfSysMon.cpu_event_duration) {
			Alert.cpuRate(cpu);
		}
	}

	private void linux(CounterPack1 p) {
		LinuxProcStatUtil.CPUStat cpu = LinuxProcStatUtil.getCpu();
		// When /proc cannot be read, the CPU fields keep whatever the pack held.
		if (cpu != null) {
			p.cpu = cpu.pct;
			p.cpu_sys = cpu.system;
			p.cpu_usr = cpu.user;
		}
		LinuxProcStatUtil.Memory m = LinuxProcStatUtil.getMemory();
		if (m != null && m.total > 0) {
			// MemAvailable is missing before Linux 3.14: free plus buffers is the estimate then.
			long avail = m.available > 0 ? m.available : m.free + m.buffers;
			// E.g. total 8000000 kB with 2000000 kB available gives 75.0.
			p.mem = (float) ((m.total - avail) * 100.0 / m.total);
			if (m.swaptotal > 0) {
				p.swap = (float) ((m.swaptotal - m.swapfree) * 100.0 / m.swaptotal);
			}
		}
		p.disk = fileStoreUse(".");
	}

	private void shell(CounterPack1 p) {
		// starts the command's reader once; the ShellPerf plugin sets the values it parses
		ShellClientThread.getInstance();
		p.cpu = ShellClientThread.cpu;
		p.cpu_sys = ShellClientThread.cpu_sys;
		p.cpu_usr = ShellClientThread.cpu_usr;
		p.mem = ShellClientThread.mem;
		p.swap = ShellClientThread.swap;
		p.disk = ShellClientThread.disk;
	}

	/**
	 * Sigar gives the CPU as ratios (0 to 1), memory in %, and the file system use as a ratio.
	 */
	private void sigar(CounterPack1 p) {
		ISigar s = sigar();
		if (s.isOk() == false) {
			// jmx() sets no disk figure, so p.disk is left as it was.
			jmx(p);
			return;
		}
		CpuPerc c = s.getCpuPerc();
		// E.g. a ratio of 0.42 becomes 42.0.
		p.cpu = (float) (c.total * 100);
		p.cpu_sys = (float) (c.sys * 100);
		p.cpu_usr = (float) (c.user * 100);
		p.mem = (float) s.getMem().usedPercent;
		Swap sw = s.getSwap();
		if (sw.total > 0) {
			p.swap = (float) (sw.used * 100.0 / sw.total);
		}
		if (ConfSysMon.sigar_disk_enabled) {
			long now = System.currentTimeMillis();
			if (now - lastDiskTime >= ConfSysMon.sigar_disk_interval) {
				lastDiskTime = now;
				// usedPercent is a ratio here: 0.63 becomes 63.0.
				lastDisk = (float) (s.getFileSystemUsage(ConfSysMon.sigar_disk_path).usedPercent * 100);
			}
			p.disk = lastDisk;
		}
	}

	/**
	 * OshiMain gives every figure in %.
	 */
	private void oshi(CounterPack1 p) {
		IOshi o = oshi();
		valvadex.oshi.Cpu c = o.getCpu();
		p.cpu = c.total;
		p.cpu_sys = c.sys;
		p.cpu_usr = c.user;
		p.mem = o.mem();
		p.swap = o.swap();
		if (ConfSysMon.oshi_disk_enabled) {
			long now = System.currentTimeMillis();
			if (now - lastDiskTime >= ConfSysMon.oshi_disk_interval) {
				lastDiskTime = now;
				lastDisk = o.disk(ConfSysMon.oshi_disk_path);
			}
			p.disk = lastDisk;
		}
		if (ConfSysMon.oshi_netstat_enabled) {
			List<TagCountPack> packs = o.netstat();
			// A null list sends nothing.
			for (int i = 0; packs != null && i < packs.size(); i++) {
				DataPackSender.send(packs.get(i));
				if (ConfSysMon.debug_oshi_netstat_enabled) {
					Logger.println("A164", packs.get(i).toString());
				}
			}
		}
	}

	private void jmx(CounterPack1 p) {
		try {
			// SunOs is loaded only here, so a missing class or a failing cast lands in the catch
			// below.
			SunOs.read(p);
		} catch (Throwable t) {
			// not a HotSpot-like JVM: only the load average is there
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			double load = os.getSystemLoadAverage();
			// The bean returns a negative load average where the platform has none; the CPU is
			// then left unset.
			if (load >= 0) {
				// E.g. a load of 6.0 on 4 processors gives 150, capped at 100.
				p.cpu = (float) Math.min(100.0, load * 100.0 / os.getAvailableProcessors());
			}
		}
	}

	/**
	 * The used share of the file system that holds path, as df counts it: the space reserved for
	 * the super user is neither used nor available.
	 */
	static float fileStoreUse(String path) {
		File f = new File(path);
		// The reserved space is left out of both sides: e.g. total 100 GB, free 10 GB, usable 5 GB
		// give used 90, size 95, about 94.7%.
		long used = f.getTotalSpace() - f.getFreeSpace();
		long size = used + f.getUsableSpace();
		// A path with no file system behind it gives sizes of 0, and so 0%.
		return size > 0 ? (float) (used * 100.0 / size) : 0;
	}

	/**
	 * Kept apart so that a JVM without com.sun.management fails only here.
	 */
	private static class SunOs {
		@SuppressWarnings("deprecation")
		static void read(CounterPack1 p) {
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			// A negative value means the load is not available yet; the CPU is then left unset.
			double load = os.getSystemCpuLoad();
			if (load >= 0) {
				p.cpu = (float) (load * 100);
			}
			long total = os.getTotalPhysicalMemorySize();
			if (total > 0) {
				p.mem = (float) ((total - os.getFreePhysicalMemorySize()) * 100.0 / total);
			}
			long swapTotal = os.getTotalSwapSpaceSize();
			if (swapTotal > 0) {
				p.swap = (float) ((swapTotal - os.getFreeSwapSpaceSize()) * 100.0 / swapTotal);
			}
		}
	}
}
