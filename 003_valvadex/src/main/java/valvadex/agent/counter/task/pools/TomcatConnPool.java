package valvadex.agent.counter.task.pools;

import valvadex.agent.conf.ConfPool;
import valvadex.util.IntIntMap;

/**
 * Tomcat JDBC pools (org.apache.tomcat.jdbc.pool.ConnectionPool, or the DataSource in front of
 * one: both have getActive, getIdle and getName), counted per pool name.
 */
public class TomcatConnPool implements IConnPoolObject {

	public static String className = "TomcatConnPool";

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.tomcat_pool_enabled == false)
			return false;
		// The name is used as it is, without cutting; both counts come from the object itself.
		return PoolObjectReflect.count(className, "tomcat_pool_enabled", "getName", false, null,
				"getActive", "getIdle", db_num_active, db_num_idle);
	}
}
