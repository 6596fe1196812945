/*
 * Runs one daemon thread that, while fast perf is enabled, builds a TagCountPack every
 * fast_perf_interval ms. It fills the pack from process tags, throughput, active transactions,
 * heap and process CPU, and then sends it. While disabled it resets MxService's baseline and
 * rechecks every 10 seconds.
 */
package valvadex.agent.fastperf;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class FastPerfMain extends Thread {
	private static FastPerfMain instance;

	/**
	 * Synchronized, so only the first call creates and starts the thread.
	 */
	public static synchronized FastPerfMain getInstance() {
		if (instance == null) {
			instance = new FastPerfMain();
			instance.setDaemon(true);
			instance.setName("FastPerfMain");
			instance.start();
		}
		return instance;
	}

	boolean bRun = true;

	public void run() {
		while (bRun) {
			if (ConfFastPerf.fast_perf_enabled == false) {
				MxService.clear();
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfFastPerf.fast_perf_interval);
			try {
				process();
			} catch (Throwable t) {
				Logger.println("FastMon", 10, t);
			}
		}
	}

	private void process() {
		TagCountPack p = new TagCountPack();
		p.category = "app_counter_fast";
		// Truncates to a whole second, e.g. 12345678 becomes 12345000.
		p.time = DateUtil.currentTime() / 1000 * 1000;
		TagProc.info(p);
		boolean ok = MxService.throughput(p);
		// The first call after start or re-enabling only sets a baseline and returns false, so
		// nothing is sent.
		if (ok) {
			MxActiveTx.active_tx(p);
			MxHeap.heap(p);
			MxProcCpu.proc_cpu(p);
			DataPackSender.send(p);
		}
		if (ConfFastPerf.debug_fast_perf_enabled)
			Logger.println("FastPerf", p + " ok=" + ok);
	}
}
