/*
 * Adds the active and idle counts of every live tracked Hikari pool to the caller's maps, keyed by
 * a hash of the pool object's toString text. The counts come from getActiveConnections and
 * getIdleConnections by reflection. When detail is enabled they are also summed per name for
 * DBPoolClassUtil, and an exception yields false after logging.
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

public class HikariConnPool implements IConnPoolObject {

	public static String className = "HikariPool";
	static int classNameHash = HashUtil.hash(className);
	
	public String id() {
		return className;
	}
	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		
		if (ConfPool.hikari_pool_enabled == false)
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

				// The key depends on toString, so if that text changes between passes, the same
				// pool is reported under a new key.
				String poolName = pool.toString();
				int poolHash = HashUtil.hash(poolName);

				// Registering the name on each pass lets the numeric key be mapped back to its
				// text.
				DataTextAgent.dbc(poolHash, poolName);
				int act = PoolObjectReflect.getInt(pool, "getActiveConnections");
				int idle = PoolObjectReflect.getInt(pool, "getIdleConnections");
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
			Logger.println("HikariPool", 3600000, e +",hotfix: hikari_pool_enabled=false");
			return false;
		}
	}

}
