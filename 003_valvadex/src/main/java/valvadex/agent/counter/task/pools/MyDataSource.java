/*
 * Reads MyBatis PooledDataSource pools through PoolObjectReflect, when mybatis_pool_enabled is
 * set.
 */
package valvadex.agent.counter.task.pools;

import valvadex.agent.conf.ConfPool;
import valvadex.util.IntIntMap;

/**
 * MyBatis's own pool (org.apache.ibatis.datasource.pooled.PooledDataSource), counted per JDBC URL
 * from its PoolState.
 */
public class MyDataSource implements IConnPoolObject {

	public static String className = "MyDataSource";

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.mybatis_pool_enabled == false)
			return false;
		// With url true the name is cut at '?', so URLs differing only in query merge; counts come
		// from getPoolState's object.
		return PoolObjectReflect.count(className, "mybatis_pool_enabled", "getUrl", true, "getPoolState",
				"getActiveConnectionCount", "getIdleConnectionCount", db_num_active, db_num_idle);
	}
}
