package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;

/**
 * Process and thread figures from the platform MXBeans. The com.sun.management extensions are
 * used only when the JVM has them; otherwise the figure is 0.
 */
public class SysJMX {
	private static final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	private static final ThreadMXBean threadmx = ManagementFactory.getThreadMXBean();
	/**
	 * Declared after threadmx because static fields initialize in text order and threadCpuEnabled
	 * reads threadmx. Read once at load, so enabling thread CPU time later is not seen here.
	 */
	private static final boolean threadCpu = threadCpuEnabled();
	private static final boolean threadAlloc = initSunThread();
	private static final boolean processCpu = initSunOs();

	private static int pid = -1;

	public static synchronized int getProcessPID() {
		if (pid < 0) {
			String name = runtime.getName();
			int x = name.indexOf('@');
			// The cached value is reused on later calls; without '@' the whole name is parsed.
			pid = CastUtil.cint(x > 0 ? name.substring(0, x) : name);
		}
		return pid;
	}

	/** The JVM's name, "pid@host". */
	public static String getProcessName() {
		return runtime.getName();
	}

	public static String getHostName() {
		String name = runtime.getName();
		int x = name.indexOf('@');
		// The part after '@' is used only when non-empty; otherwise the local resolver is asked,
		// and "" comes back if that fails.
		if (x >= 0 && x < name.length() - 1)
			return name.substring(x + 1);
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			return "";
		}
	}

	private static boolean threadCpuEnabled() {
		try {
			return threadmx.isCurrentThreadCpuTimeSupported() && threadmx.isThreadCpuTimeEnabled();
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean initSunThread() {
		try {
			// Catching Throwable also covers the class-loading error raised when
			// com.sun.management is absent.
			return SunThread.init();
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean initSunOs() {
		try {
			return SunOs.init();
		} catch (Throwable t) {
			return false;
		}
	}

	/** CPU time of the current thread in ms; 0 when the JVM does not measure it. */
	public static long getCurrentThreadCPU() {
		// ns to ms, rounded down: 1999999 ns gives 1.
		return getCurrentThreadCPUnano() / 1000000L;
	}

	public static long getCurrentThreadCPUnano() {
		if (threadCpu == false)
			return 0;
		long t = threadmx.getCurrentThreadCpuTime();
		// The bean gives -1 when the figure is not available, which is reported as 0.
		return t < 0 ? 0 : t;
	}

	/** Bytes allocated so far by the current thread; 0 when the JVM does not measure it. */
	public static long getCurrentThreadAllocBytes() {
		return threadAlloc ? SunThread.allocated() : 0;
	}

	public static boolean isProcessCPU() {
		return processCpu;
	}

	/** CPU time used by the process so far, in ns. */
	public static long getProcessCPUnano() {
		return processCpu ? SunOs.cpu() : 0;
	}

	/** ms since the JVM started */
	public static long getUptime() {
		return runtime.getUptime();
	}

	/** epoch ms of the JVM start */
	public static long getStartTime() {
		return runtime.getStartTime();
	}

	/**
	 * Kept apart so that a JVM without com.sun.management fails only when these are loaded.
	 */
	private static class SunThread {
		/**
		 * Set only by init; allocated is reached only after init returned true, so bean is
		 * non-null there.
		 */
		static com.sun.management.ThreadMXBean bean;

		static boolean init() {
			try {
				ThreadMXBean b = ManagementFactory.getThreadMXBean();
				if (b instanceof com.sun.management.ThreadMXBean) {
					bean = (com.sun.management.ThreadMXBean) b;
					// Support and enablement are checked once; a later change is not seen.
					if (bean.isThreadAllocatedMemorySupported() && bean.isThreadAllocatedMemoryEnabled()) {
						return true;
					}
				}
			} catch (Throwable t) {
			}
			return false;
		}

		static long allocated() {
			long v = bean.getThreadAllocatedBytes(Thread.currentThread().getId());
			// -1 means not measured and is reported as 0.
			return v < 0 ? 0 : v;
		}
	}

	private static class SunOs {
		static com.sun.management.OperatingSystemMXBean bean;

		static boolean init() {
			try {
				OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
				if (b instanceof com.sun.management.OperatingSystemMXBean) {
					bean = (com.sun.management.OperatingSystemMXBean) b;
					// A negative process CPU time means unsupported, so init reports false.
					return bean.getProcessCpuTime() >= 0;
				}
			} catch (Throwable t) {
			}
			return false;
		}

		static long cpu() {
			long v = bean.getProcessCpuTime();
			return v < 0 ? 0 : v;
		}
	}
}
