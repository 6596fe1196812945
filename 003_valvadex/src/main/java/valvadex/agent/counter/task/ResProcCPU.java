package valvadex.agent.counter.task;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.agent.counter.task.res.util.ShellClientThread;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/**
 * The process's CPU use in % of the whole machine (scaled by correction_factor_pcpu) and, where
 * the source gives it, its resident memory, from the source ConfSysMon.findType chooses (see
 * ResSysCPU). Thread dumps are triggered from here (ThreadDump).
 */
public class ResProcCPU implements ICounterTask {
	private final int pid = SysJMX.getProcessPID();
	private final int ncpu = Runtime.getRuntime().availableProcessors();
	private long lastCpuNano = 0;
	private long lastTime = 0;

	public void process(CounterPack1 p) {
		float cpu;
		switch (ConfSysMon.findType()) {
		case SYSTYPE.LINUX:
			cpu = LinuxProcStatUtil.getProcCpu(pid);
			p.proc_mem = LinuxProcStatUtil.getProcRss(pid);
			break;
		case SYSTYPE.SHELL:
			// The call is made for its side effect of starting the shell thread, whose cpu_proc is
			// the figure from its last run.
			ShellClientThread.getInstance();
			// a ShellPerf plugin may not parse a process figure (vmstat has none)
			cpu = ShellClientThread.cpu_proc > 0 ? ShellClientThread.cpu_proc : jmx();
			break;
		case SYSTYPE.SIGAR: {
			ISigar s = ResSysCPU.sigar();
			if (s.isOk()) {
				// Sigar's percent is a ratio of one CPU
				cpu = (float) (s.getProcCpu(pid).percent * 100 / ncpu);
				p.proc_mem = s.getProcMem(pid).resident;
			} else {
				cpu = jmx();
			}
			break;
		}
		case SYSTYPE.OSHI: {
			IOshi o = ResSysCPU.oshi();
			if (ConfSysMon.oshi_proc_cpu_from_sysfile && LinuxProcStatUtil.isLinux()) {
				cpu = LinuxProcStatUtil.getProcCpu(pid);
			} else {
				cpu = o.procCpu(pid);
			}
			if (ConfSysMon.oshi_proc_mem_enabled) {
				p.proc_mem = o.procMemRss(pid);
			}
			break;
		}
		default:
			cpu = jmx();
		}
		p.cpu_proc = cpu * ConfSysMon.correction_factor_pcpu;
		// The corrected value feeds the dump trigger, so thread_dump_cpu is compared with the
		// figure that is reported.
		ThreadDump.check(p.cpu_proc, TraceContextManager.size());
	}

	/**
	 * The process CPU time used since the last call over the wall time and the CPUs; 0 on the first
	 * call.
	 */
	private float jmx() {
		long now = System.currentTimeMillis();
		long cpuNano = SysJMX.getProcessCPUnano();
		float v = 0;
		// The guards cover the first call and a wall clock or CPU counter that went backwards,
		// each of which gives 0.
		if (lastTime > 0 && now > lastTime && cpuNano >= lastCpuNano) {
			// For example, 2,000,000,000 ns of CPU over 1000 ms of wall time on 4 CPUs gives 2000
			// * 100 / 1000 / 4 = 50.
			v = (float) ((cpuNano - lastCpuNano) / 1000000.0 * 100.0 / (now - lastTime) / ncpu);
		}
		// The baseline is updated even when v is 0, so a clock step loses only one interval.
		lastTime = now;
		lastCpuNano = cpuNano;
		return v;
	}
}
