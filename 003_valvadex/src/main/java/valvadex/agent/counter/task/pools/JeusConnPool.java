package valvadex.agent.counter.task.pools;

import valvadex.agent.conf.ConfPool;
import valvadex.util.IntIntMap;

/**
 * JEUS connection pools, counted per pool id: the connections in use and the idle ones.
 */
public class JeusConnPool implements IConnPoolObject {

	public static String className = "JeusConnPool";

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.jeus_pool_enabled == false)
			return false;
		// The pool id is used as it is, without cutting; both counts come from the pool itself.
		return PoolObjectReflect.count(className, "jeus_pool_enabled", "getConnectionPoolID", false, null,
				"getActiveConnectionCount", "getIdleConnectionCount", db_num_active, db_num_idle);
	}
}
