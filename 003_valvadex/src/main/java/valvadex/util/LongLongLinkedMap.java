package valvadex.util;

import java.util.Enumeration;

/**
 * A hash map of long to long that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 * Enumerations go on working while entries are removed. The entries are kept in a LinkedMap.
 */
public class LongLongLinkedMap {
	private final LinkedMap<Long, Long> map;

	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		// No create override, so this map only ever holds what is put in.
		map = new LinkedMap<Long, Long>(initCapacity, loadFactor);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongLongLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized long put(long key, long value) {
		Long old = map.put(key, value);
		// A new key goes last; at the max it first drops the oldest entry.
		return old == null ? 0 : old;
	}

	/**
	 * Puts the key at the newest end, moving it when present. Returns the old value.
	 */
	public synchronized long putLast(long key, long value) {
		Long old = map.putLast(key, value);
		// A present key is unlinked before the insert, so at the max, moving an existing key
		// evicts nothing.
		return old == null ? 0 : old;
	}

	public synchronized long remove(long key) {
		Long old = map.remove(key);
		// A missing key and a stored 0 both give 0.
		return old == null ? 0 : old;
	}

	public synchronized Enumeration<LongLongLinkedEntry> entries() {
		// Each entry is wrapped only when handed out, and the wrapper reads through to the live
		// entry.
		return new LinkedMap.View<LinkedMap.LinkedEntry<Long, Long>, LongLongLinkedEntry>(map.entries()) {
			LongLongLinkedEntry view(LinkedMap.LinkedEntry<Long, Long> e) {
				return new LongLongLinkedEntry(e);
			}
		};
	}

	/**
	 * An entry of the map, read through: its value is the one the map holds now.
	 */
	public static class LongLongLinkedEntry {
		private final LinkedMap.LinkedEntry<Long, Long> entry;

		private LongLongLinkedEntry(LinkedMap.LinkedEntry<Long, Long> entry) {
			this.entry = entry;
		}

		public long getKey() {
			return entry.getKey();
		}

		public long getValue() {
			return entry.getValue();
		}

		public String toString() {
			return entry.toString();
		}
	}
}
