package valvadex.agent.counter.meter;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HitMapPack;
import valvadex.lang.service.TxRecord;

/**
 * A bucket that also keeps the response-time distribution of its transactions (hitview_enabled),
 * sent as a HitMapPack with the counter pack of the interval.
 */
public class TxBucketHitView extends TxBucket {
	private final HitMapPack hitmap = new HitMapPack();

	public void add(TxRecord tx, boolean err) {
		// Errors go in the same cell as their hits, so error[i] never exceeds hit[i].
		int i = HitMapPack.slot(tx.elapsed);
		hitmap.hit[i]++;
		if (err) {
			hitmap.error[i]++;
		}
	}

	public AbstractPack getPack(long time) {
		// The same pack object is returned each time, stamped with the interval's time.
		hitmap.time = time;
		return hitmap;
	}
}
