package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.plugin.PluginCustomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;

/**
 * Pools of classes the agent has no reader for (hook_connection_pool_classes), registered in
 * ConPool under their own key: each one is handed to the CustomPool plugin, which reads its
 * counts into a WrDBPoolResult. Without such a plugin they are not counted.
 */
public class UserDefinedDbPool {

	public static void process(String key, IntIntMap db_num_active, IntIntMap db_num_idle) {
		// The key is both the ConPool key and the kind the detail is sent under.
		PoolCounter counter = new PoolCounter(key, db_num_active, db_num_idle);
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(key);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				WrDBPoolResult ret = new WrDBPoolResult();
				// A false result skips the pool: nothing is added for it.
				if (PluginCustomPool.process(key, pool, ret) == false)
					continue;
				// the plugin may name the pool (its URL, say); else the key names it
				String name = ret.getName() != null ? ret.getName() : key;
				counter.add(name, ret.getActive(), ret.getIdle());
			}
			// Reached only when every pool was read; a failure is logged with its key and sends no
			// detail.
			counter.end();
		} catch (Throwable t) {
			Logger.println("UserDefinedDbPool", 3600000, key + " " + t);
		}
	}
}
