package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginCustomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Pools of classes the agent has no reader for (hook_connection_pool_classes), registered in
 * ConPool under their own key: each one is handed to the CustomPool plugin, which reads its
 * counts into a WrDBPoolResult. Without such a plugin they are not counted.
 */
public class UserDefinedDbPool {

	public static void process(String key, IntIntMap db_num_active, IntIntMap db_num_idle) {
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String k) {
				return new CNT();
			}
		};
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(key);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				WrDBPoolResult ret = new WrDBPoolResult();
				if (PluginCustomPool.process(key, pool, ret) == false)
					continue;
				// the plugin may name the pool (its URL, say); else the key names it
				String name = ret.getName() != null ? ret.getName() : key;
				int poolHash = HashUtil.hash(name);
				DataTextAgent.dbc(poolHash, name);
				int act = ret.getActive();
				int idle = ret.getIdle();
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(name).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", key + ": pool=" + name + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(key, detail);
			}
		} catch (Throwable t) {
			Logger.println("UserDefinedDbPool", 3600000, key + " " + t);
		}
	}
}
