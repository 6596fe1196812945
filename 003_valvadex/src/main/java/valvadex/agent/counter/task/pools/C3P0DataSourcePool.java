package valvadex.agent.counter.task.pools;

import valvadex.agent.conf.ConfPool;
import valvadex.util.IntIntMap;

/**
 * c3p0 pools (com.mchange.v2.c3p0.ComboPooledDataSource and the other
 * AbstractPoolBackedDataSource classes), counted per JDBC URL: the busy and idle connections of
 * the default user.
 */
public class C3P0DataSourcePool implements IConnPoolObject {

	public static String className = "C3P0DataSourcePool";

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.c3p0_pool_enabled == false)
			return false;
		// The query string is cut from the URL, so pools differing only in parameters share one
		// hash and their counts add up.
		return PoolObjectReflect.count(className, "c3p0_pool_enabled", "getJdbcUrl", true, null,
				"getNumBusyConnectionsDefaultUser", "getNumIdleConnectionsDefaultUser", db_num_active, db_num_idle);
	}
}
