/*
 * Contract for one pool collector: its ConPool key, and one pass that adds counts.
 */
package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

public interface IConnPoolObject {
	String id();
	public boolean process(IntIntMap num_act, IntIntMap num_idle);
}
