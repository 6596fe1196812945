/*
 * Copies the JVM's current live thread count, daemon and non-daemon together, into each counter
 * pack, keeping no state between calls.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The live threads of the process.
 */
public class ResThreadCount implements ICounterTask {
	private final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

	public void process(CounterPack1 p) {
		p.thread_count = bean.getThreadCount();
	}
}
