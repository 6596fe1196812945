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
import valvadex.util.StringUtil;

/**
 * c3p0 pools (com.mchange.v2.c3p0.ComboPooledDataSource and the other
 * AbstractPoolBackedDataSource classes), counted per JDBC URL: the busy and idle connections of
 * the default user.
 */
public class C3P0DataSourcePool implements IConnPoolObject {

	public static String className = "C3P0DataSourcePool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.c3p0_pool_enabled == false)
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
				String name = PoolObjectReflect.getStringNoException(pool, "getJdbcUrl");
				int poolHash;
				if (name != null) {
					name = StringUtil.cutOut(name, "?");
					poolHash = HashUtil.hash(name);
				} else {
					// pools without a URL are all grouped under the class name
					name = className;
					poolHash = classNameHash;
				}
				DataTextAgent.dbc(poolHash, name);
				int act = PoolObjectReflect.getInt(pool, "getNumBusyConnectionsDefaultUser");
				int idle = PoolObjectReflect.getInt(pool, "getNumIdleConnectionsDefaultUser");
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
			Logger.println("C3P0DataSourcePool", 3600000, t + ",hotfix: c3p0_pool_enabled=false");
			return false;
		}
	}
}
