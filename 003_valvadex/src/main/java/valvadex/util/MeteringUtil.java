package valvadex.util;

import valvadex.lang.H1;

/**
 * One bucket per second for the last 300 seconds, kept in a ring. A slot's bucket belongs to the
 * second it was taken for; a slot reached again a ring later is cleared and reused.
 */
public abstract class MeteringUtil<T> {
	private static final int TIME_UNIT = 1000;
	/**
	 * search reads at most 300 seconds back, so those seconds always fall in distinct slots of
	 * this ring.
	 */
	private static final int BUCKET_SIZE = 301;

	private final Object[] table = new Object[BUCKET_SIZE];
	private final long[] timeTable = new long[BUCKET_SIZE];

	protected abstract T create();

	protected abstract void clear(T o);

	/**
	 * The bucket of the current second.
	 */
	public synchronized T getCurrentBucket() {
		long unit = System.currentTimeMillis() / TIME_UNIT;
		int pos = (int) (unit % BUCKET_SIZE);
		T b = (T) table[pos];
		if (b == null) {
			b = create();
			table[pos] = b;
		} else if (timeTable[pos] != unit) {
			clear(b);
		}
		timeTable[pos] = unit;
		return b;
	}

	/**
	 * Stores a bucket filled elsewhere as the bucket of the second of time.
	 */
	public synchronized void reset(long time, T bucket) {
		long unit = time / TIME_UNIT;
		int pos = (int) (unit % BUCKET_SIZE);
		// The slot takes the given bucket as is, and the bucket already there is not cleared.
		table[pos] = bucket;
		timeTable[pos] = unit;
	}

	/**
	 * Hands the buckets of the last period seconds, the current one included, to h. Slots of those
	 * seconds that hold no bucket are skipped; an exception from h ends the search.
	 */
	public void search(int period, H1<T> h) {
		period = Math.min(period, BUCKET_SIZE - 1);
		long unit = System.currentTimeMillis() / TIME_UNIT;
		try {
			for (int i = 0; i < period; i++, unit--) {
				T b;
				synchronized (this) {
					int pos = (int) (unit % BUCKET_SIZE);
					// A slot stamped with another second counts as empty, so buckets from an
					// earlier ring are never handed out.
					b = timeTable[pos] == unit ? (T) table[pos] : null;
				}
				if (b != null) {
					// h runs without this lock, so getCurrentBucket may be called meanwhile.
					h.process(b);
				}
			}
		} catch (Throwable t) {
		}
	}
}
