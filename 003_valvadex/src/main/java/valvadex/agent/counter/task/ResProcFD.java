package valvadex.agent.counter.task;

import java.io.File;
import java.lang.management.ManagementFactory;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.ISigar;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/**
 * The file descriptors the process holds open (counter_procfd_enabled): from Sigar when it is the
 * chosen source, else from the JVM's Unix operating system bean, else by listing /proc/<pid>/fd.
 */
public class ResProcFD implements ICounterTask {
	Configure conf = Configure.getInstance();
	private final int pid = SysJMX.getProcessPID();

	public void process(CounterPack1 p) {
		if (conf.counter_procfd_enabled == false)
			return;
		// Sigar is used only when it is the chosen source and has loaded, and otherwise the JMX
		// bean is tried.
		if (ConfSysMon.findType() == SYSTYPE.SIGAR) {
			ISigar s = ResSysCPU.sigar();
			if (s.isOk()) {
				p.fd_count = (int) s.getProcFd(pid);
				return;
			}
		}
		try {
			// On a JVM without the Unix bean the cast or class load fails, and the catch falls
			// through to /proc.
			p.fd_count = (int) UnixOs.openFiles();
			return;
		} catch (Throwable t) {
		}
		// Where there is no /proc, list gives null and fd_count is left unset.
		String[] fds = new File("/proc/" + pid + "/fd").list();
		if (fds != null) {
			p.fd_count = fds.length;
		}
	}

	/**
	 * Kept apart so that a JVM without com.sun.management (or on Windows) fails only here.
	 */
	private static class UnixOs {
		static long openFiles() {
			return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
					.getOpenFileDescriptorCount();
		}
	}
}
