/*
 * Collects per-interval transaction counters and turns them into rates. The add methods increment
 * the current Bucket. Each throughput call swaps in a fresh Bucket and stores the old one, with
 * its interval, in the meter. It then sums the valid stored buckets to put tps, mean response
 * time, error rate and apdex figures. clear drops the baseline, so the next call starts over.
 */
package valvadex.agent.fastperf;

import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.MeteringUtil;

public class MxService {
	static class Bucket {
		boolean valid;
		int elapsed;
		int count;
		int err;
		int interval;
		int apdex_tolerated;
		int apdex_satisfied;

		/**
		 * Merges another bucket's counts; valid is left unchanged.
		 */
		void add(Bucket other) {
			this.elapsed += other.elapsed;
			this.count += other.count;
			this.err += other.err;
			this.interval += other.interval;
			this.apdex_tolerated += other.apdex_tolerated;
			this.apdex_satisfied += other.apdex_satisfied;
		}
	}

	static MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		@Override
		protected void clear(Bucket o) {
			// valid is reset so that search skips reused buckets.
			o.valid = false;
			o.count = 0;
			o.elapsed = 0;
			o.err = 0;
			o.interval = 0;
			o.apdex_satisfied = 0;
			o.apdex_tolerated = 0;
		}

		@Override
		protected Bucket create() {
			return new Bucket();
		}
	};
	static long curTime = 0;
	static Bucket curBucket = new Bucket();

	public static void clear() {
		curTime = 0;
	}

	/**
	 * Returns false when there is no previous time, either on the first call or after clear; in
	 * that case the old bucket is discarded.
	 */
	private static boolean update() {
		long oldTime = curTime;
		Bucket oldBucket = curBucket;
		curTime = System.currentTimeMillis();
		curBucket = new Bucket();

		if (oldTime == 0)
			return false;

		interval = (int) (curTime - oldTime);
		try {
			oldBucket.valid = true;
			oldBucket.interval = interval;
			meter.reset(oldTime, oldBucket);
		} catch (Exception e) {
			Logger.println(MxService.class.getName(), 10, e);
		}

		return true;
	}

	private static int interval = 0;
	private static long lastArrival;

	static boolean throughput(final TagCountPack p) {
		if (update() == false) {
			lastArrival = MeterService.getInstance().arrival;
			return false;
		}
		MeterService s =  MeterService.getInstance();
		// For example, arrival growing by 30 over an interval of 2000 ms gives a rate of 15 per
		// second.
		if (interval > 0) {
			double arrival = s.arrival - lastArrival ;
			float arrival_rate = (float) (arrival * 1000 / interval);		
			p.put("arrival_rate", arrival_rate);
		}
		lastArrival=s.arrival;
		
		final Bucket sum = new Bucket();
		meter.search(10, new H1<Bucket>() {
			public void process(Bucket bucket) throws Exception {
				if (bucket.valid)
					sum.add(bucket);
			}
		});
		// Zero values are put directly, which also avoids dividing by zero.
		if (sum.count == 0 || sum.interval == 0) {
			p.put("tps", 0.0f);
			p.put("resp_time", 0);
			p.put("error_rate", 0.0f);
			p.put("apdex_total", 0);
			p.put("apdex_satisfied", 0);
			p.put("apdex_tolerated", 0);
		} else {
			// For example, interval 10000, count 50, elapsed 25000 and err 2 give dur 10, tps 5,
			// resp_time 500 and error_rate 4.
			float dur = sum.interval / 1000f;
			p.put("tps", sum.count / dur);
			p.put("resp_time", sum.elapsed / sum.count);
			p.put("error_rate", sum.err * 100f / sum.count);
			// Each apdex figure is its count times 5 divided by seconds, e.g. count 50 over 10 s
			// gives 25.
			p.put("apdex_total", sum.count* 5f / dur);
			p.put("apdex_satisfied", sum.apdex_satisfied * 5f / dur);
			p.put("apdex_tolerated", sum.apdex_tolerated * 5f / dur);
		}
		return true;
	}

	/**
	 * An error adds to count and elapsed but to neither apdex counter.
	 */
	public static void addErr(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.err++;
	}

	public static void addApdexSatisfied(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.apdex_satisfied++;
	}

	public static void addApdexTolerated(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.apdex_tolerated++;
	}

	/**
	 * A slow transaction adds only to count and elapsed.
	 */
	public static void addApdexSlow(int elapsed) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
	}
}
