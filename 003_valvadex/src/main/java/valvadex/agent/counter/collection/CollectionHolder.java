package valvadex.agent.counter.collection;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * The collections and maps returned by the methods of hook_collection_patterns
 * (CollectionHolderASM), held weakly so that they can still be collected, for the size list of
 * control command 105.
 */
public class CollectionHolder {
	/**
	 * The weak reference keeps holding the object from stopping its collection, and name is the
	 * hooked method's.
	 */
	static class Item {
		final WeakReference<Object> ref;
		final String name;

		Item(Object o, String name) {
			this.ref = new WeakReference<Object>(o);
			this.name = name;
		}
	}

	/**
	 * setMax caps the table at MAX entries.
	 */
	private static final int MAX = 1000;
	// gc() swaps in a new table; an add racing with it may be lost until the method returns again.
	private static volatile IntKeyLinkedMap<Item> table = new IntKeyLinkedMap<Item>().setMax(MAX);

	/**
	 * Called by the hooked methods with what they return; anything but a collection or a map is
	 * ignored, and an object already held keeps its first name.
	 */
	public static void add(Object o, String name) {
		if (o instanceof Collection == false && o instanceof Map == false)
			return;
		// The key is the identity hash, not hashCode, because a collection's hashCode walks its
		// elements and changes as they change.
		int key = System.identityHashCode(o);
		Item old = table.get(key);
		// The same object again keeps its first name, while a different or collected object under
		// the same key replaces the entry.
		if (old != null && old.ref.get() == o)
			return;
		table.put(key, new Item(o, name));
	}

	/**
	 * Drops the entries whose object was collected; called every counter cycle.
	 */
	public static void gc() {
		if (table.size() == 0)
			return;
		// A new table is filled instead of removing entries while iterating over the old one.
		IntKeyLinkedMap<Item> live = new IntKeyLinkedMap<Item>().setMax(MAX);
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<Item>> en = table.entries();
		boolean dropped = false;
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<Item> e = en.nextElement();
			if (e.getValue().ref.get() != null) {
				live.put(e.getKey(), e.getValue());
			} else {
				dropped = true;
			}
		}
		// The table is swapped only when something was dropped, so a cycle with nothing to drop
		// cannot lose a racing add.
		if (dropped) {
			table = live;
		}
	}

	/**
	 * The live collections whose method name contains filter (all when it is empty), as parallel
	 * lists: name, class, size.
	 */
	public static MapValue getList(String filter) {
		MapValue m = new MapValue();
		ListValue nameLv = m.newList("name");
		ListValue classLv = m.newList("class");
		ListValue sizeLv = m.newList("size");
		boolean hasFilter = StringUtil.isNotEmpty(filter);
		Enumeration<Item> en = table.values();
		while (en.hasMoreElements()) {
			Item it = en.nextElement();
			// The object may have been collected since the last gc.
			Object o = it.ref.get();
			if (o == null)
				continue;
			if (hasFilter && it.name.indexOf(filter) < 0)
				continue;
			nameLv.add(it.name);
			classLv.add(o.getClass().getName());
			// The size is -1 when it could not be read.
			sizeLv.add(size(o));
		}
		return m;
	}

	private static int size(Object o) {
		try {
			if (o instanceof Collection)
				return ((Collection<?>) o).size();
			return ((Map<?, ?>) o).size();
		} catch (Throwable t) {
			// a collection that fails while it is being changed on another thread
			return -1;
		}
	}
}
