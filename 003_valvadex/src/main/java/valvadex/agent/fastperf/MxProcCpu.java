/*
 * Reports process CPU time used per second of wall time since the previous call.
 */
package valvadex.agent.fastperf;

import valvadex.lang.pack.TagCountPack;
import valvadex.util.SysJMX;

class MxProcCpu {
	private static long oldTimeMilli = 0;
	private static long oldCpuNano = 0;

	static void proc_cpu(TagCountPack p) {
		if (SysJMX.isProcessCPU() == false) {
			return;
		}
		long now = System.currentTimeMillis();
		long cpuNano = SysJMX.getProcessCPUnano();
		// The first reading only stores a baseline and puts nothing.
		if (oldCpuNano <= 0) {
			oldTimeMilli = now;
			oldCpuNano = cpuNano;
			return;
		}
		double dTimeSec = (now - oldTimeMilli) / 1000.0d;
		long dCpuNano = cpuNano - oldCpuNano;

		oldCpuNano = cpuNano;
		oldTimeMilli = now;

		if (dTimeSec > 0) {
			// For example, 500,000,000 ns of CPU over 2.0 s gives 500 ms / 2 = 250.
			long cputime = (long) (dCpuNano / 1000000.0d / dTimeSec);
			p.put("proc_cputime", cputime);
		}
	}
}
