/*
 * Adds counts from every live tracked Hybris data source pool to the caller's maps. The key is a
 * hash of the pool's getID text or, when that is null, of the class name. The value of getNumInUse
 * is recorded as active and that of getMaxAllowedPhysicalOpen as idle. With detail enabled, the
 * pairs are also summed per name for DBPoolClassUtil, and any Throwable is logged and yields
 * false.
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

public class HybrisDataSourcePool implements IConnPoolObject {
	/**
	 * This string is also the id under which the collector thread looks up this class, so it must
	 * match the key ConPool uses for these objects.
	 */
	public static String className = "HyrisDataSourcePool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}
	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.hybris_pool_enabled == false)
			return false;

		StringKeyLinkedMap<CNT> detail =  new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		// physical connection pool
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				String name = PoolObjectReflect.getStringNoException(pool, "getID");

				int poolHash;
				if (name != null) {
					poolHash = HashUtil.hash(name);
					DataTextAgent.dbc(poolHash, name);
				} else {
					// Every pool without an ID falls into this one shared key.
					poolHash = classNameHash;
					name = className;
					DataTextAgent.dbc(classNameHash, className);
				}
				int act = PoolObjectReflect.getInt(pool, "getNumInUse");
				int idle = PoolObjectReflect.getInt(pool, "getMaxAllowedPhysicalOpen");
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(name).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable t) {
			Logger.println("HyrisDataSourcePool", 3600000, t +",hotfix: hybris_pool_enabled=false");
			return false;
		}

	}

}
