package valvadex.agent.counter.meter;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.service.TxRecord;

/**
 * The transactions of one counter interval: MeterService adds to the sums and counts directly,
 * ServiceTransaction reads them once the bucket has been swapped out.
 */
public class TxBucket {
	/**
	 * Only count is atomic, while the sums and the other counts are plain fields.
	 */
	public AtomicInteger count = new AtomicInteger();
	public long timeSum;
	public long dbcSum;
	public long sqlSum;
	public long httpcSum;
	public long time_sqr_sum;
	public int error;
	public int count_satisfied;
	public int count_tolerated;

	/**
	 * Called for every ended transaction after the sums were updated; the plain bucket keeps
	 * nothing more.
	 */
	public void add(TxRecord tx, boolean err) {
	}

	/**
	 * The hit map of the interval, or null when this bucket keeps none.
	 */
	public AbstractPack getPack(long time) {
		// Null tells the caller that this interval has no hit map to send.
		return null;
	}
}
