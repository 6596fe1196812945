package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import valvadex.util.StringEnumer;

/**
 * Connection pool objects registered by the pool hooks under their pool type id (such as
 * "HikariPool"), held weakly so that a closed pool can be collected.
 */
public class ConPool {

	/**
	 * A linked map, so keys() lists the ids in registration order.
	 */
	private static final LinkedHashMap<String, List<WeakReference<Object>>> pools = new LinkedHashMap<String, List<WeakReference<Object>>>();

	/**
	 * Registers a pool once; references whose pool was collected are dropped on the way.
	 */
	public static synchronized void add(String classId, Object pool) {
		List<WeakReference<Object>> list = pools.get(classId);
		if (list == null) {
			list = new ArrayList<WeakReference<Object>>();
			pools.put(classId, list);
		}
		Iterator<WeakReference<Object>> it = list.iterator();
		while (it.hasNext()) {
			// Collected pools are dropped only here, when a pool of the same id is added.
			Object o = it.next().get();
			if (o == null) {
				it.remove();
			} else if (o == pool) {
				return;
			}
		}
		list.add(new WeakReference<Object>(pool));
	}

	/**
	 * A snapshot of the pools of one type; empty, never null, for an unknown id.
	 */
	public static synchronized Enumeration<WeakReference<Object>> getObjectEnum(String classId) {
		List<WeakReference<Object>> list = pools.get(classId);
		if (list == null) {
			return Collections.enumeration(Collections.<WeakReference<Object>> emptyList());
		}
		// A copy, so the caller iterates without the lock while add changes the list. Each
		// reference may still give null once its pool is collected.
		return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
	}

	public static boolean isEmpty(Enumeration<WeakReference<Object>> en) {
		// null counts as empty.
		return en == null || en.hasMoreElements() == false;
	}

	public static synchronized StringEnumer keys() {
		// The ids are copied under the lock; later registrations do not show in this enumeration.
		final Iterator<String> it = new ArrayList<String>(pools.keySet()).iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}
}
