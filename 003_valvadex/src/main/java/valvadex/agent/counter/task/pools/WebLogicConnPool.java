package valvadex.agent.counter.task.pools;

import valvadex.agent.conf.ConfPool;
import valvadex.util.IntIntMap;

/**
 * WebLogic connection pools (the server's resource pools behind its JDBC data sources), counted
 * per pool name: the reserved connections and the available ones.
 */
public class WebLogicConnPool implements IConnPoolObject {

	public static String className = "WebLogicConnPool";

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		// Off by configuration: false comes back at once, before any reflective lookup of the pool
		// classes.
		if (ConfPool.weblogic_pool_enabled == false)
			return false;
		return PoolObjectReflect.count(className, "weblogic_pool_enabled", "getName", false, null,
				"getNumReserved", "getNumAvailable", db_num_active, db_num_idle);
	}
}
