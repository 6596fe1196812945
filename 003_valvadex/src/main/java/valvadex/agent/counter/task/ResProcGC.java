package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * Garbage collections and their time (ms) over the interval, summed over every collector. The
 * first cycle only takes the baseline.
 */
public class ResProcGC implements ICounterTask {
	/**
	 * One bean per collector, taken once; the loop sums over all of them.
	 */
	private final List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
	/**
	 * -1 means no baseline yet, so the first cycle only records the sums and leaves gc_count and
	 * gc_time unset.
	 */
	private long lastCount = -1;
	private long lastTime;

	public void process(CounterPack1 p) {
		long count = 0;
		long time = 0;
		for (int i = 0; i < beans.size(); i++) {
			GarbageCollectorMXBean gc = beans.get(i);
			// -1 means the collector does not report it
			long c = gc.getCollectionCount();
			// Only positive values are added, so a collector reporting -1 adds nothing instead of
			// lowering the sum.
			if (c > 0)
				count += c;
			long t = gc.getCollectionTime();
			if (t > 0)
				time += t;
		}
		if (lastCount >= 0) {
			// E.g. sums of 120 then 125 collections give gc_count 5.
			p.gc_count = (int) (count - lastCount);
			p.gc_time = time - lastTime;
		}
		lastCount = count;
		lastTime = time;
	}
}
