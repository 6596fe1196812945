package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;

/**
 * Admits at most trace_sampling_tps transactions per second; the ones turned away are counted
 * so the counter can scale the measured rates back up.
 */
public class TraceSamplingManager {

	private static TraceSamplingManager instance = new TraceSamplingManager();

	public static TraceSamplingManager getInstance() {
		return instance;
	}

	private long second;
	private int count;
	private int overflow;

	public static boolean traceOk() {
		return instance.admit(System.currentTimeMillis() / 1000L);
	}

	synchronized boolean admit(long now) {
		// Any change of the second, including a clock step back, starts a new window with a count
		// of 0.
		if (now != second) {
			second = now;
			count = 0;
		}
		// With trace_sampling_tps at 0 or below, nothing is admitted.
		if (count < ConfTrace.trace_sampling_tps) {
			count++;
			return true;
		}
		overflow++;
		if (ConfTrace.debug_trace_sampling) {
			Logger.println("TraceSampling", 10, "trace sampling overflow tps=" + ConfTrace.trace_sampling_tps);
		}
		return false;
	}

	public synchronized int getCountAndReset() {
		// Overflow builds up across seconds until it is read here.
		int n = overflow;
		overflow = 0;
		return n;
	}
}
