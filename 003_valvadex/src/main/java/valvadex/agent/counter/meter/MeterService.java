/*
 * Aggregates finished transactions into the current TxBucket: count, time sums, errors, Apdex
 * classes and a sum of squared elapsed times. Each class is also reported to MxService. When
 * tx_caller_meter_enabled is set, it also counts transactions per calling object, split by local
 * oid, foreign (pcode, oid) and optionally (pcode, okind). getAndResetBucket hands the finished
 * period to a reader by swapping in a new bucket, and resetStat drops the caller maps once they
 * hold data.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.fastperf.FastPerfMain;
import valvadex.agent.fastperf.MxService;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterService {
	private static final MeterService inst = new MeterService();

	public static MeterService getInstance() {
		return inst;
	}

	public static class BucketSimple {
		public int count;
		public long timesum;
		public int error;
	}

	final static Configure conf = Configure.getInstance();
	public TxBucket bucket = new TxBucket();

	public BucketSimple unknown = new BucketSimple();

	@SuppressWarnings("serial")
	public IntKeyLinkedMap<BucketSimple> statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
		protected BucketSimple create(int key) {
			return new BucketSimple();
		}
	}.setMax(307);

	@SuppressWarnings("serial")
	public LinkedMap<PKIND, BucketSimple> statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
		protected BucketSimple create(PKIND pkind) {
			return new BucketSimple();
		}
	}.setMax(307);

	@SuppressWarnings("serial")
	public LinkedMap<POID, BucketSimple> statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0f) {
		protected BucketSimple create(POID poid) {
			return new BucketSimple();
		}
	}.setMax(307);

	public FastPerfMain fastMonMain = FastPerfMain.getInstance();
	public long arrival = 0;

	final static Object lock = new Object();

	public void addVirtualTx(TxRecord tx) {
		TxBucket b = bucket;
		// Virtual transactions go only through TxBucket.add. They skip the direct counters, the
		// Apdex classification and the MxService calls made in add.
		b.add(tx, tx.errorLevel >= 20);
	}

	public void add(TxRecord tx) {
		TxBucket b = bucket;
		b.count.getAndIncrement();
		b.timeSum += tx.elapsed;
		b.dbcSum += tx.dbcTime;
		b.sqlSum += tx.sqlTime;
		b.httpcSum += tx.httpcTime;
		// An errorLevel of 20 or above counts as an error and bypasses Apdex classification.
		boolean err = tx.errorLevel >= 20;
		if (err) {
			b.error++;
			MxService.addErr(tx.elapsed);
		} else if (tx.elapsed <= ConfApdex.apdex_time_t) {
			b.count_satisfied++;
			tx.apdex = 2;
			MxService.addApdexSatisfied(tx.elapsed);
		} else if (tx.elapsed <= ConfApdex.apdex_time_4t) {
			b.count_tolerated++;
			tx.apdex = 1;
			MxService.addApdexTolerated(tx.elapsed);
		} else {
			MxService.addApdexSlow(tx.elapsed);
		}
		// The cast comes before the multiply because int arithmetic would overflow; for example,
		// 50000 * 50000 = 2,500,000,000.
		b.time_sqr_sum += ((long) tx.elapsed * tx.elapsed);

		b.add(tx, err);

		if (conf.tx_caller_meter_enabled) {
			if (tx.mcaller_oid != 0) {
				BucketSimple c = null;
				if (tx.mcaller_pcode == Configure.PCODE) {
					c = statByOID.intern(tx.mcaller_oid);
					c.count++;
					c.timesum += tx.elapsed;
					if (err)
						c.error++;
				} else {
					c = statByPOID.intern(new POID(tx.mcaller_pcode, tx.mcaller_oid));
					c.count++;
					c.timesum += tx.elapsed;
					if (err)
						c.error++;
				}
				if (conf.tx_caller_meter_pkind_enabled) {
					c = statByPKIND.intern(new PKIND(tx.mcaller_pcode, tx.mcaller_okind));
					c.count++;
					c.timesum += tx.elapsed;
					if (err)
						c.error++;
				}
			} else {
				// Transactions without a caller oid accumulate in the single unknown bucket.
				unknown.count++;
				unknown.timesum += tx.elapsed;
				if (err)
					unknown.error++;
			}
		}
	}

	public TxBucket getAndResetBucket() {
		TxBucket b = bucket;
		// The type of the replacement bucket follows hitview_enabled at the moment of the swap.
		if (!conf.hitview_enabled) {
			bucket = new TxBucket();
		} else {
			bucket = new TxBucketHitView();
		}

		return b;
	}

	public void resetStat() {
		// Each map is replaced only when it is non-empty, so idle periods allocate nothing new.
		if (statByOID.size() > 0) {
			statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
				protected BucketSimple create(int key) {
					return new BucketSimple();
				}
			}.setMax(307);
		}
		if (statByPKIND.size() > 0) {
			statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
				protected BucketSimple create(PKIND pkind) {
					return new BucketSimple();
				}
			}.setMax(307);
		}
		if (statByPOID.size() > 0) {
			statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0f) {
				protected BucketSimple create(POID poid) {
					return new BucketSimple();
				}
			}.setMax(307);
		}
		if (unknown.count > 0) {
			unknown = new BucketSimple();
		}
	}
}
