package valvadex.agent.counter.task;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.pools.DBConCountCollectorThread;
import valvadex.lang.pack.CounterPack1;

/**
 * The active and idle connections of the DB pools, as DBConCountCollectorThread (started here,
 * when counter_pool_enabled) last counted them.
 */
public class ResDBCount implements ICounterTask {

	public void process(CounterPack1 p) {
		// When the setting is off, the collector thread is never started and the fields stay
		// unset.
		if (ConfPool.counter_pool_enabled == false)
			return;
		// getInstance starts the collector thread on first use.
		DBConCountCollectorThread c = DBConCountCollectorThread.getInstance();
		// The collector replaces its maps whole, so the two read here are never half filled.
		p.db_num_active = c.db_num_active;
		p.db_num_idle = c.db_num_idle;
	}
}
