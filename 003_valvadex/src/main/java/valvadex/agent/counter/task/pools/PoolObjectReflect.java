package valvadex.agent.counter.task.pools;

import java.lang.reflect.Method;

import valvadex.util.CastUtil;

/**
 * Calls the public no-argument getters of pool objects from libraries the agent does not link
 * against. The method is looked up on each call: pools are read every few seconds only, and a
 * cache keyed by class would keep the application's class loaders alive.
 */
class PoolObjectReflect {

	/**
	 * The getter's value; a missing method or a failing getter throws.
	 */
	static Object get(Object pool, String method) throws Exception {
		Method m = find(pool.getClass(), method);
		return m.invoke(pool);
	}

	static int getInt(Object pool, String method) throws Exception {
		Object v = get(pool, method);
		if (v instanceof Number)
			return ((Number) v).intValue();
		return CastUtil.cint(CastUtil.cString(v));
	}

	/**
	 * The getter's value as text; null when it fails or returns null.
	 */
	static String getStringNoException(Object pool, String method) {
		try {
			Object v = get(pool, method);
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
