/*
 * Adds the active and idle counts of every live tracked Druid pool to the caller's maps, keyed by
 * a hash of the pool name read through getName. The name is registered with DataTextAgent.dbc on
 * every pass. When detail is enabled, the counts are also summed per name and passed to
 * DBPoolClassUtil. An exception is logged and reported as false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class DruidConnPool implements IConnPoolObject {

	public static String className = "DruidPool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		
		if (ConfPool.druid_pool_enabled == false)
			return false;
		
		try {
			StringKeyLinkedMap<CNT> detail =  new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				String poolName = PoolObjectReflect.getStringNoException(pool, "getName");
				// Pools with the same name share a hash, so their counts add into one entry.
				int poolHash = HashUtil.hash(poolName);

				DataTextAgent.dbc(poolHash, poolName);
				int act = PoolObjectReflect.getInt(pool, "getActiveCount");
				// the pooling count is the connections waiting in the pool: the idle ones
				int idle = PoolObjectReflect.getInt(pool, "getPoolingCount");
				// Unlike the BasicDataSource collector, zero counts are added too, so every named
				// pool gets a key.
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(poolName).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + poolName + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Exception e) {
			Logger.println("DruidPool", 3600000, e +",hotfix: druid_pool_enabled=false");
			return false;
		}
	}

}
