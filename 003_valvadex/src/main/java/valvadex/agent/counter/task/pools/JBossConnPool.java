/*
 * Adds the in-use and available counts of every live tracked JBoss pool to the caller's maps, all
 * under one key hashed from the class name, so several pools appear as a single summed entry. No
 * per-pool detail is produced, and any Throwable is logged and yields false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class JBossConnPool implements IConnPoolObject {

	public static String className = "JBossConnPool";
	static int classNameHash = HashUtil.hash(className);
	public String id() {
		return className;
	}
	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		
		if (ConfPool.jboss_pool_enabled == false)
			return false;
		
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				// The class-name text is registered once per live pool, so an empty enumeration
				// registers nothing.
				DataTextAgent.dbc(classNameHash, className);
				int act = PoolObjectReflect.getInt(pool, "getInUseCount");
				int idle = PoolObjectReflect.getInt(pool, "getAvailableCount");
				db_num_active.add(classNameHash, act);
				db_num_idle.add(classNameHash, idle);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("JBossConnPool", 3600000, e +",hotfix: jboss_pool_enabled=false");
			return false;
		}
	}

}
