package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;

/**
 * The heap in use, its current size and the size it may grow to. With heap_event_enabled, a use of
 * heap_event_percent of the maximum or more that lasts heap_event_duration ms raises the
 * HIGH_HEAP_MEM_USAGE event (Alert spaces them by heap_event_interval).
 */
public class ResProcHeap implements ICounterTask {
	Configure conf = Configure.getInstance();
	/**
	 * 0 while use is below the threshold or events are off; otherwise the time use first reached
	 * it.
	 */
	private long overSince = 0;

	public void process(CounterPack1 p) {
		Runtime r = Runtime.getRuntime();
		long tot = r.totalMemory();
		long max = r.maxMemory();
		p.heap_tot = tot;
		p.heap_use = tot - r.freeMemory();
		p.heap_max = max;

		if (conf.heap_event_enabled == false) {
			overSince = 0;
			return;
		}
		// Without a limit (-Xmx not known) the current size is the measure.
		long limit = max > 0 && max != Long.MAX_VALUE ? max : tot;
		// E.g. 750 MB used of a 1000 MB limit gives 75.0, compared with heap_event_percent.
		float rate = p.heap_use * 100f / limit;
		if (rate < conf.heap_event_percent) {
			// Dropping below resets the wait, so heap_event_duration must pass in one unbroken
			// stretch.
			overSince = 0;
			return;
		}
		long now = System.currentTimeMillis();
		if (overSince == 0)
			overSince = now;
		// Past the duration, every cycle still above the threshold calls Alert again.
		if (now - overSince >= conf.heap_event_duration) {
			Alert.heapRate(rate);
		}
	}
}
