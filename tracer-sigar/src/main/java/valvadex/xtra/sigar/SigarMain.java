/*
 * Adapts one Sigar instance to the agent's ISigar, copying each Sigar result field by field into
 * the agent's own holder types. The constructor points Sigar's native-library path at the folder
 * of the jar holding the Sigar class unless already set, then makes one native call, and keeps the
 * instance only if that succeeds, so isOk tells whether the getters can work. Every getter catches
 * any Throwable, records its text in the shared error field and returns zero, a default holder or
 * an empty array, so callers never see an exception. error holds only the latest failure and no
 * success clears it.
 */
package valvadex.xtra.sigar;

import java.io.File;

import org.hyperic.sigar.Sigar;

import valvadex.agent.proxy.ISigar;
import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;

/**
 * The agent's ISigar over Sigar (org.hyperic.sigar), loaded by SigarFactory from the lib3 folder it
 * extracts beside the agent jar: Sigar's jar and its native library. The figures are Sigar's own:
 * CPU and file system use as ratios (0 to 1), memory use in %, sizes of memory in bytes and of file
 * systems in KB, a process's CPU percent as a ratio of one CPU. A failing call returns an empty
 * holder and keeps its error for getError.
 */
public class SigarMain implements ISigar {
	private static final String PATH = "org.hyperic.sigar.path";

	private Sigar sigar;
	/**
	 * Last failure text, from the constructor or any getter; if construction failed, each getter's
	 * call on the null instance lands in its catch too, so error then shows that later failure
	 * instead of the load error.
	 */
	private String error;

	public SigarMain() {
		try {
			// The native library sits beside the Sigar jar in lib3; Sigar looks there when told.
			if (System.getProperty(PATH) == null) {
				// The code source location of the Sigar class is its jar; going through toURI
				// turns escaped characters such as %20 back into a usable path, and getParent
				// gives the folder.
				File jar = new File(Sigar.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				System.setProperty(PATH, jar.getParent());
			}
			Sigar s = new Sigar();
			// the first native call loads the library
			s.getPid();
			// Assigned only after the native call returns, so a missing or unloadable library
			// leaves sigar null and isOk false.
			sigar = s;
		} catch (Throwable t) {
			// Throwable rather than Exception because a library that cannot load raises
			// UnsatisfiedLinkError, which is an Error.
			error = t.toString();
		}
	}

	public boolean isOk() {
		return sigar != null;
	}

	public String getError() {
		return error;
	}

	/**
	 * Overwrites any earlier message, so only the most recent failure can be read.
	 */
	private void fail(Throwable t) {
		error = t.toString();
	}

	public long getPid() {
		try {
			return sigar.getPid();
		} catch (Throwable t) {
			fail(t);
			// Zero doubles as the failure value, so callers should check getError when a pid of 0
			// matters.
			return 0;
		}
	}

	public long getProcFd(long pid) {
		try {
			// The total count of open file descriptors of the given process.
			return sigar.getProcFd(pid).getTotal();
		} catch (Throwable t) {
			fail(t);
			return 0;
		}
	}

	public ProcCpu getProcCpu(long pid) {
		// Created before the call so a failure still returns a holder, with every field at its
		// default of zero or null.
		ProcCpu r = new ProcCpu();
		try {
			org.hyperic.sigar.ProcCpu c = sigar.getProcCpu(pid);
			r.percent = c.getPercent();
			r.sys = c.getSys();
			r.user = c.getUser();
			r.total = c.getTotal();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public ProcMem getProcMem(long pid) {
		ProcMem r = new ProcMem();
		try {
			org.hyperic.sigar.ProcMem m = sigar.getProcMem(pid);
			r.majorFaults = m.getMajorFaults();
			r.minorFaults = m.getMinorFaults();
			r.pageFaults = m.getPageFaults();
			r.resident = m.getResident();
			r.share = m.getShare();
			r.size = m.getSize();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	private static CpuPerc perc(org.hyperic.sigar.CpuPerc c) {
		CpuPerc r = new CpuPerc();
		// The agent's total takes Sigar's combined figure rather than a sum computed here.
		r.total = c.getCombined();
		r.idle = c.getIdle();
		r.sys = c.getSys();
		r.user = c.getUser();
		r.irq = c.getIrq();
		r.nice = c.getNice();
		r.sofrIrq = c.getSoftIrq();
		r.stolen = c.getStolen();
		r.wait = c.getWait();
		return r;
	}

	/**
	 * The use since the previous call (Sigar keeps the last sample).
	 */
	public CpuPerc getCpuPerc() {
		try {
			return perc(sigar.getCpuPerc());
		} catch (Throwable t) {
			fail(t);
			return new CpuPerc();
		}
	}

	public CpuPerc[] getCpuPercList() {
		try {
			org.hyperic.sigar.CpuPerc[] list = sigar.getCpuPercList();
			// Same length and order as Sigar's list, so index i in the result describes the same
			// CPU as in Sigar.
			CpuPerc[] r = new CpuPerc[list.length];
			for (int i = 0; i < list.length; i++) {
				r[i] = perc(list[i]);
			}
			return r;
		} catch (Throwable t) {
			fail(t);
			// An empty array instead of null lets callers loop without a null check.
			return new CpuPerc[0];
		}
	}

	private static Cpu cpu(org.hyperic.sigar.Cpu c) {
		Cpu r = new Cpu();
		r.total = c.getTotal();
		r.sys = c.getSys();
		r.user = c.getUser();
		r.idle = c.getIdle();
		r.nice = c.getNice();
		r.wait = c.getWait();
		r.irq = c.getIrq();
		r.softirq = c.getSoftIrq();
		r.stolen = c.getStolen();
		return r;
	}

	public Cpu getCpu() {
		try {
			// Unlike getCpuPerc these are Sigar's cumulative counters, so a rate needs the
			// difference of two calls.
			return cpu(sigar.getCpu());
		} catch (Throwable t) {
			fail(t);
			return new Cpu();
		}
	}

	public Cpu[] getCpuList() {
		try {
			org.hyperic.sigar.Cpu[] list = sigar.getCpuList();
			Cpu[] r = new Cpu[list.length];
			for (int i = 0; i < list.length; i++) {
				r[i] = cpu(list[i]);
			}
			return r;
		} catch (Throwable t) {
			fail(t);
			return new Cpu[0];
		}
	}

	public Mem getMem() {
		Mem r = new Mem();
		try {
			org.hyperic.sigar.Mem m = sigar.getMem();
			r.actualFree = m.getActualFree();
			r.actualUsed = m.getActualUsed();
			r.free = m.getFree();
			r.freePercent = m.getFreePercent();
			r.ram = m.getRam();
			r.total = m.getTotal();
			r.used = m.getUsed();
			r.usedPercent = m.getUsedPercent();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public NetStat getNetStat() {
		NetStat r = new NetStat();
		try {
			org.hyperic.sigar.NetStat n = sigar.getNetStat();
			r.allInboundTotal = n.getAllInboundTotal();
			r.allOutboutTotal = n.getAllOutboundTotal();
			r.established = n.getTcpEstablished();
			r.close = n.getTcpClose();
			r.closeWait = n.getTcpCloseWait();
			r.bound = n.getTcpBound();
			r.finWait1 = n.getTcpFinWait1();
			r.finWait2 = n.getTcpFinWait2();
			r.timeWait = n.getTcpTimeWait();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public Swap getSwap() {
		Swap r = new Swap();
		try {
			org.hyperic.sigar.Swap s = sigar.getSwap();
			r.total = s.getTotal();
			r.used = s.getUsed();
			r.free = s.getFree();
			r.pageIn = s.getPageIn();
			r.pageOut = s.getPageOut();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public FileSystem[] getFileSystemList() {
		try {
			org.hyperic.sigar.FileSystem[] list = sigar.getFileSystemList();
			FileSystem[] r = new FileSystem[list.length];
			for (int i = 0; i < list.length; i++) {
				r[i] = new FileSystem();
				r[i].devName = list[i].getDevName();
				r[i].dirName = list[i].getDirName();
				r[i].sysTypeName = list[i].getSysTypeName();
				r[i].type = list[i].getType();
			}
			return r;
		} catch (Throwable t) {
			fail(t);
			return new FileSystem[0];
		}
	}

	/**
	 * dir is a mount directory, such as a dirName returned by getFileSystemList.
	 */
	public FileSystemUsage getFileSystemUsage(String dir) {
		FileSystemUsage r = new FileSystemUsage();
		try {
			org.hyperic.sigar.FileSystemUsage u = sigar.getFileSystemUsage(dir);
			r.avail = u.getAvail();
			r.queue = u.getDiskQueue();
			r.readbytes = u.getDiskReadBytes();
			r.reads = u.getDiskReads();
			r.serviceTime = u.getDiskServiceTime();
			r.writeBytes = u.getDiskWriteBytes();
			r.writes = u.getDiskWrites();
			r.files = u.getFiles();
			r.free = u.getFree();
			r.freeFiles = u.getFreeFiles();
			r.total = u.getTotal();
			r.used = u.getUsed();
			r.usedPercent = u.getUsePercent();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public String[] getNetInterfaceList() {
		try {
			// Returned as Sigar gives it; these names are what getNetInterfaceConfig and
			// getNetInterfaceStat take.
			return sigar.getNetInterfaceList();
		} catch (Throwable t) {
			fail(t);
			return new String[0];
		}
	}

	public NetInterfaceConfig getNetInterfaceConfig(String name) {
		NetInterfaceConfig r = new NetInterfaceConfig();
		try {
			org.hyperic.sigar.NetInterfaceConfig c = sigar.getNetInterfaceConfig(name);
			r.name = c.getName();
			r.netmask = c.getNetmask();
			r.address = c.getAddress();
			r.broadcast = c.getBroadcast();
			r.description = c.getDescription();
			r.destination = c.getDestination();
			r.hwaddr = c.getHwaddr();
			r.metric = c.getMetric();
			r.type = c.getType();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}

	public NetInterfaceStat getNetInterfaceStat(String name) {
		NetInterfaceStat r = new NetInterfaceStat();
		try {
			org.hyperic.sigar.NetInterfaceStat s = sigar.getNetInterfaceStat(name);
			// Sigar's counters run up over time, so bytes per second come from subtracting two
			// samples, for example 5000 then 8000 taken 3 s apart gives 1000 per second.
			r.rxBytes = s.getRxBytes();
			r.rxDropped = s.getRxDropped();
			r.rxErrors = s.getRxErrors();
			r.rxFrame = s.getRxFrame();
			r.rxOverruns = s.getRxOverruns();
			r.rxPackets = s.getRxPackets();
			r.txBytes = s.getTxBytes();
			r.txCarrier = s.getTxCarrier();
			r.txCollisions = s.getTxCollisions();
			r.txDropped = s.getTxDropped();
			r.txErrors = s.getTxErrors();
			r.txOverruns = s.getTxOverruns();
			r.txPackets = s.getTxPackets();
		} catch (Throwable t) {
			fail(t);
		}
		return r;
	}
}
