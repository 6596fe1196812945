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
 * MyBatis's own pool (org.apache.ibatis.datasource.pooled.PooledDataSource), counted per JDBC URL
 * from its PoolState.
 */
public class MyDataSource implements IConnPoolObject {

	public static String className = "MyDataSource";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		if (ConfPool.mybatis_pool_enabled == false)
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
				String name = PoolObjectReflect.getStringNoException(pool, "getUrl");
				int poolHash;
				if (name != null) {
					name = StringUtil.cutOut(name, "?");
					poolHash = HashUtil.hash(name);
				} else {
					name = className;
					poolHash = classNameHash;
				}
				DataTextAgent.dbc(poolHash, name);
				Object state = PoolObjectReflect.get(pool, "getPoolState");
				int act = PoolObjectReflect.getInt(state, "getActiveConnectionCount");
				int idle = PoolObjectReflect.getInt(state, "getIdleConnectionCount");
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
			Logger.println("MyDataSource", 3600000, t + ",hotfix: mybatis_pool_enabled=false");
			return false;
		}
	}
}
