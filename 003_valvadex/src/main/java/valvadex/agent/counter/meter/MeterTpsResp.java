/*
 * Records TPS and response-time samples into time buckets managed by MeteringUtil and averages
 * them over a period. getAvg sums the buckets that search visits and divides by the sample count;
 * samples with tps 10 and 20 give 15.
 */
package valvadex.agent.counter.meter;

import valvadex.lang.H1;
import valvadex.util.MeteringUtil;

public class MeterTpsResp {
	public static class Bucket {
		public double tps;
		public double rtime;
		public int count;

	}

	private MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		protected Bucket create() {
			return new Bucket();
		}

		protected void clear(Bucket o) {
			o.tps = 0;
			o.rtime = 0;
			o.count = 0;
		}
	};

	public synchronized void add(double tps, double rtime) {
		Bucket b = meter.getCurrentBucket();
		b.tps += tps;
		b.rtime += rtime;
		b.count++;
	}

	public Bucket getAvg(int period) {
		final Bucket bk = new Bucket();

		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.tps += u.tps;
				bk.rtime += u.rtime;
				bk.count += u.count;
			}

		});

		// With no samples, both averages stay 0 instead of dividing by zero.
		if (bk.count > 0) {
			bk.tps = bk.tps / bk.count;
			bk.rtime = bk.rtime / bk.count;
		}

		return bk;
	}

	public int getCount(int period) {
		final Bucket bk = new Bucket();

		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.count += u.count;
			}

		});

		return bk.count;
	}

}
