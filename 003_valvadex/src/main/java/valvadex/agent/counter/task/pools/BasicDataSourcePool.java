/*
 * Adds the active and idle connection counts of every live tracked BasicDataSource pool to the
 * caller's maps, keyed by a hash of the pool's JDBC URL. The URL is read once per pool object by
 * reflection and cached by identity hash. Pools without a URL fall back to the class name. When
 * detail is enabled, counts are also summed per URL text and handed to DBPoolClassUtil.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class BasicDataSourcePool implements IConnPoolObject {

	public static String className = "BasicDataSourcePool";
	static int classNameHash = HashUtil.hash(className);

	/**
	 * Caches the URL hash and text per pool, keyed by System.identityHashCode, with the map
	 * bounded at 100 entries.
	 */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	public String id() {
		return className;
	}
	public boolean process(final IntIntMap db_num_active, final IntIntMap db_num_idle) {
		
		if (ConfPool.dbcp_pool_enabled == false)
			return false;
		
		// intern creates a CNT on first use of a key, so pools sharing a URL add into one entry.
		StringKeyLinkedMap<CNT> detail =  new StringKeyLinkedMap<CNT>() {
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
				int poolHash = System.identityHashCode(pool);
				IntString jdbcUrl = poolUrlMap.get(poolHash);
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = PoolObjectReflect.getStringNoException(pool, "getUrl");
					if (jdbcUrl.v2 != null) {
						jdbcUrl.v2 = StringUtil.cutOut(jdbcUrl.v2, "?");
						// The hash is taken of the cut-down text, and the same pair is registered
						// with DataTextAgent.dbc, so the numeric key sent with the counters maps
						// back to that text.
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.dbc(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						DataTextAgent.dbc(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}

				int act = PoolObjectReflect.getInt(pool, "getNumActive");
				// Zero counts are not added, so a key appears in a map only once some pool reports
				// a positive value.
				if (act > 0)
					db_num_active.add(jdbcUrl.v1, act);

				int idle = PoolObjectReflect.getInt(pool, "getNumIdle");
				if (idle > 0)
					db_num_idle.add(jdbcUrl.v1, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(jdbcUrl.v2).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + jdbcUrl.v2 + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable t) {
			Logger.println("BasicDataSourcePool", 3600000, t +",hotfix: dbcp_pool_enabled=false");
			return false;
		}

	}

}
