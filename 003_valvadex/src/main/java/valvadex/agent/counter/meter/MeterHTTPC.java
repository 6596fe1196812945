/*
 * Accumulates HTTP-client call count, total elapsed and errors into one period bucket. When
 * httpc_host_meter_enabled is set, it also adds them to a per-host bucket in a map capped at 107
 * hosts. getBucketReset and resetStat hand over the totals by swapping in fresh objects.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

public class MeterHTTPC {
	private static MeterHTTPC inst = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public long time;
		public int error;
	}

	Bucket bucket = new Bucket();
	
	public IntKeyLinkedMap<Bucket> stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
		protected Bucket create(int key) {
			return new Bucket();
		}		
	}.setMax(107);
	

	Configure conf = Configure.getInstance();

	public synchronized void add(int host, int elapsed, boolean err) {
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if (err)
			b.error++;

		// Host 0 is added only to the period bucket.
		if (conf.httpc_host_meter_enabled && host != 0) {
			b = stat.intern(host);
			b.count++;
			b.time += elapsed;
			if (err)
				b.error++;
		}
	}

	public Bucket getBucketReset() {
		Bucket b = bucket;
		// The bucket is swapped rather than cleared, so the returned one keeps its totals.
		bucket = new Bucket();
		return b;
	}

	public void resetStat() {
		stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
			protected Bucket create(int key) {
				return new Bucket();
			}
			
		}.setMax(107);
	}
}
