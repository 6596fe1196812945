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

/**
 * JEUS connection pools, counted per pool id: the connections in use and the idle ones.
 */
public class JeusConnPool implements IConnPoolObject {

	public static String className = "JeusConnPool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.jeus_pool_enabled == false)
			return false;

		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				String name = PoolObjectReflect.getStringNoException(pool, "getConnectionPoolID");
				if (name == null)
					name = className;
				int poolHash = HashUtil.hash(name);
				DataTextAgent.dbc(poolHash, name);
				int act = PoolObjectReflect.getInt(pool, "getActiveConnectionCount");
				int idle = PoolObjectReflect.getInt(pool, "getIdleConnectionCount");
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
			Logger.println("JeusConnPool", 3600000, t + ",hotfix: jeus_pool_enabled=false");
			return false;
		}
	}
}
