package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.trace.ConPool;
import valvadex.util.CastUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;

/**
 * Calls the public no-argument getters of pool objects from libraries the agent does not link
 * against. The method is looked up on each call: pools are read every few seconds only, and a
 * cache keyed by class would keep the application's class loaders alive.
 */
class PoolObjectReflect {

	/**
	 * Counts the pools registered in ConPool under className (see PoolCounter), each named by its
	 * nameGetter (a JDBC URL without its query string when url), or by className when that gives
	 * nothing. act and idle are read from the pool, or from the object its stateGetter returns when
	 * one is given. A failure is logged with the setting (enabledKey) that turns the reader off.
	 */
	static boolean count(String className, String enabledKey, String nameGetter, boolean url, String stateGetter,
			String actGetter, String idleGetter, IntIntMap db_num_active, IntIntMap db_num_idle) {
		PoolCounter counter = new PoolCounter(className, db_num_active, db_num_idle);
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				String name = getStringNoException(pool, nameGetter);
				// Pools with no name fall under className and their counts merge.
				if (name == null)
					name = className;
				else if (url)
					name = StringUtil.cutOut(name, "?");
				// Both counts come from the same object, read once per pool.
				Object counts = stateGetter == null ? pool : get(pool, stateGetter);
				// A missing or failing getter throws and ends the loop: pools already added stay
				// in the maps, end() is skipped and false is returned.
				counter.add(name, getInt(counts, actGetter), getInt(counts, idleGetter));
			}
			counter.end();
			return true;
		} catch (Throwable t) {
			Logger.println(className, 3600000, t + ",hotfix: " + enabledKey + "=false");
			return false;
		}
	}

	/**
	 * The getter's value; a missing method or a failing getter throws.
	 */
	static Object get(Object pool, String method) throws Exception {
		// getMethod finds public methods only, inherited ones included; any other name throws
		// NoSuchMethodException.
		Method m = find(pool.getClass(), method);
		return m.invoke(pool);
	}

	static int getInt(Object pool, String method) throws Exception {
		Object v = get(pool, method);
		if (v instanceof Number)
			return ((Number) v).intValue();
		// Non-numeric values go through text, e.g. "7" gives 7.
		return CastUtil.cint(CastUtil.cString(v));
	}

	/**
	 * The getter's value as text; null when it fails or returns null.
	 */
	static String getStringNoException(Object pool, String method) {
		try {
			Object v = get(pool, method);
			// Used for names, where a failure just falls back to the default name.
			return v == null ? null : v.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * A public method may be declared by a class that is not public (an implementation class of
	 * the library), so it is made accessible before the call.
	 */
	private static Method find(Class<?> c, String name) throws NoSuchMethodException {
		Method m = c.getMethod(name);
		if (m.isAccessible() == false) {
			m.setAccessible(true);
		}
		return m;
	}
}
