/*
 * Each collection cycle fills a counter pack with transaction metrics. It takes and resets the
 * MeterService bucket, copies counts, errors and apdex totals, and scales them up by the
 * trace-sampling overflow. It then derives arrival rate, TPS and response time, either from this
 * interval alone or from a 30-sample average kept in the static avg30. The resulting TPS also
 * retunes trace base time, the MTrace auto rate and the active stack count. When enabled,
 * per-caller meters from MeterService and active counts from MeterActiveX are merged into the same
 * keyed maps of the pack, in that order.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.counter.meter.TxBucket;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.ref.INT;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;
import valvadex.util.MathUtil;

public class ServiceTransaction implements ICounterTask {
	public ServiceTransaction() {
		MeterService.getInstance();
	}

	/**
	 * Highest TPS seen so far, which sets active_stack_count. It decays by 10 per cycle while it
	 * exceeds the current TPS by more than 100.
	 */
	float maxTps = 0;
	Configure conf = Configure.getInstance();
	/**
	 * Static, so every instance shares one rolling history of per-interval tps and rtime samples.
	 */
	static MeterTpsResp avg30 = new MeterTpsResp();

	@Override
	public void process(CounterPack1 p) {
		MeterService meterService = MeterService.getInstance();
		// Taking and resetting in one call means each cycle sees only the transactions recorded
		// since the previous cycle.
		TxBucket b = meterService.getAndResetBucket();
		double addTxRate = 0.0d;

		int tx_count = b.count.get();
		p.service_count = tx_count;
		if (tx_count > 0) {
			p.service_time_sum = b.timeSum;
			p.service_error = b.error;
			p.apdex_satisfied = b.count_satisfied;
			p.apdex_tolerated = b.count_tolerated;
			p.apdex_total = tx_count;
			// Debug output appears only when satisfied plus tolerated exceeds the total; it prints
			// the pack values next to the bucket values.
			if (ConfApdex.debug_apdex_enabled && p.apdex_satisfied + p.apdex_tolerated > p.apdex_total) {
				StringBuffer sb = new StringBuffer();
				sb.append("s=" + p.apdex_satisfied + " t=" + p.apdex_tolerated + " c=" + p.apdex_total);
				sb.append(" os=" + b.count_satisfied + " ot=" + b.count_tolerated + " oc=" + tx_count);
				sb.append(" pcode=" + p.pcode + " oid=" + p.oid);
				Logger.println("apdex", sb.toString());
			}
			// These per-transaction averages are computed only inside the tx_count > 0 branch, so
			// they never divide by zero.
			p.tx_dbc_time = (float) b.dbcSum / tx_count;
			p.tx_sql_time = (float) b.sqlSum / tx_count;
			p.tx_httpc_time = (float) b.httpcSum / tx_count;

			int overflow = 0;
			if (ConfTrace.trace_sampling_enabled) {
				overflow = TraceSamplingManager.getInstance().getCountAndReset();
				if (ConfTrace.debug_trace_sampling)
					Logger.println("trace_sampling_overflow=" + overflow);
			}
			if (overflow > 0) {

				// Example: 100 recorded plus 50 overflow gives a rate of 1.5, so count becomes 150
				// and errors and time sum scale alike, truncated by the casts.
				addTxRate = (double) (overflow + p.service_count) / p.service_count;
				p.service_count = (int) (p.service_count * addTxRate);
				p.service_error = (int) (p.service_error * addTxRate);
				p.service_time_sum = (long) (p.service_time_sum * addTxRate);
			}

		}
		// The caller meter runs before the actx meter, so the actx pass can reuse the TxMeter
		// entries created here.
		if (conf.tx_caller_meter_enabled) {
			tx_caller_meter(p);
		}
		if (conf.actx_meter_enabled) {
			tx_caller_actx_meter(p);
		}

		if (!conf.tps_avg30_enabled) {
			if (p.collect_interval_ms > 0) {
				// The arrival delta is measured against the static lastArrival. Example: 500
				// arrivals over a 5000 ms interval gives 100 per second.
				double arrival = meterService.arrival - lastArrival;
				p.arrival_rate = (float) (arrival * 1000.0 / p.collect_interval_ms);
				p.tps = (float) (tx_count * 1000.0 / p.collect_interval_ms);
				p.resp_time = (int) (tx_count == 0 ? 0 : (double) b.timeSum / tx_count);
			}
		} else {
			if (p.collect_interval_ms > 0) {
				double arrival = meterService.arrival - lastArrival;
				p.arrival_rate = (float) (arrival * 1000.0 / p.collect_interval_ms);
				
				double tps = (double)tx_count * 1000 / p.collect_interval_ms;
				double rtime = tx_count == 0 ? 0 : (double)b.timeSum / tx_count;
				// A sample is added only for a positive interval, but the 30-sample average is
				// read every cycle either way.
				avg30.add(tps, rtime);
			}
			MeterTpsResp.Bucket bk = avg30.getAvg(30);
			p.tps = (float)bk.tps;
			p.resp_time = (int)bk.rtime;
		}
		// Updated after both branches have used it, so the next cycle measures a fresh delta.
		lastArrival = meterService.arrival;

		if (ConfTrace.auto_trace_basetime) {
			// Example: 250 tps gives a base time of 650. Below 20 tps it is 0, and from 1000 tps
			// up it is 1500.
			if (p.tps < 20)
				ConfTrace.trace_basetime = 0;
			else if (p.tps < 1000)
				ConfTrace.trace_basetime = 400 + (int) p.tps;
			else
				ConfTrace.trace_basetime = 1500;
		}
		MTraceHelper.updateMtraceAutoRate(p.tps);

		//collect rate for dumpingStack
		if (ConfActiveStack.auto_active_stack_count) {
			// Example: a peak of 350 sets the count to 20. If TPS then drops to 200, the peak
			// decays to 340 on that cycle.
			maxTps = Math.max(maxTps, p.tps);
			if (maxTps < 100) {
				ConfActiveStack.active_stack_count = 50;
			} else if (maxTps < 300) {
				ConfActiveStack.active_stack_count = 30;
			} else {
				ConfActiveStack.active_stack_count = 20;
			}
			if (maxTps > p.tps + 100)
				maxTps -= 10;
		}

		AbstractPack hp = b.getPack(p.time);
		DataPackSender.sendHitMap(hp);

		// The deviation comes from the raw bucket count, sum and sum of squares. The 90th and 95th
		// percentiles are built on p.resp_time, which is averaged in avg30 mode.
		double stdDev = MathUtil.getStandardDeviation(tx_count, b.timeSum, b.time_sqr_sum);
		p.resp90 = (int) MathUtil.getPct90(p.resp_time, stdDev);
		p.resp95 = (int) MathUtil.getPct95(p.resp_time, stdDev);
		p.time_sqr_sum = b.time_sqr_sum;
		// addTxRate is above 1 only when overflow was positive. The scaling runs after TPS and
		// percentiles were computed from the raw count.
		if (addTxRate > 1.0d) {
			p.arrival_rate = (float) (p.arrival_rate * addTxRate);
			p.tps = (float) (p.tps * addTxRate);
			p.time_sqr_sum = (long) (p.time_sqr_sum * addTxRate);
		}

		// getInstance is called only for its effect; the returned thread is not kept.
		if (ConfLogSink.logsink_stdout_enabled)
			StdOutSenderThread.getInstance();
		if (ConfLogSink.logsink_stderr_enabled)
			StdErrSenderThread.getInstance();

		ExceptionAlert.resetIgnoreRecord();
	}

	private static long lastArrival = 0;

	private void tx_caller_meter(CounterPack1 p) {
		MeterService meter = MeterService.getInstance();

		if (meter.statByOID.size() > 0) {
			p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			IntEnumer en = meter.statByOID.keys();
			// At most 300 keys per map are copied into the pack each cycle.
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				MeterService.BucketSimple b = meter.statByOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_oid_meter.put(key, m);
			}
		}

		if (meter.statByPKIND.size() > 0) {
			p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			Enumeration<PKIND> en = meter.statByPKIND.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPKIND.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_group_meter.put(key, m);
			}
		}

		if (meter.statByPOID.size() > 0) {
			p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			Enumeration<POID> en = meter.statByPOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_poid_meter.put(key, m);
			}
		}

		// The unknown meter is always set, even when all its values are zero.
		p.txcaller_unknown = new CounterPack1.TxMeter();
		p.txcaller_unknown.count = meter.unknown.count;
		p.txcaller_unknown.error = meter.unknown.error;
		p.txcaller_unknown.time = meter.unknown.timesum;

		// Stats are reset only after all three maps and the unknown bucket have been copied.
		meter.resetStat();
		TraceContext.updatePOID();
	}

	private void tx_caller_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();

		// Only statByOid is null-checked; statByGroup and statByPoid are used directly.
		if (meter.statByOid == null)
			return;

		if (meter.statByOid.size() > 0) {
			if (p.txcaller_oid_meter == null) {
				p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			}

			IntEnumer en = meter.statByOid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				// Reusing the entry from tx_caller_meter keeps count, time and actx in one TxMeter
				// per key.
				CounterPack1.TxMeter m = p.txcaller_oid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_oid_meter.put(key, m);
				}
				m.actx = meter.statByOid.get(key);
			}
		}

		if (meter.statByGroup.size() > 0) {
			if (p.txcaller_group_meter == null) {
				p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			}

			Enumeration<PKIND> en = meter.statByGroup.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				CounterPack1.TxMeter m = p.txcaller_group_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_group_meter.put(key, m);
				}
				INT num = meter.statByGroup.get(key);
				if (num != null)
					m.actx = num.value;
			}

		}

		if (meter.statByPoid.size() > 0) {
			if (p.txcaller_poid_meter == null) {
				p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			}
			Enumeration<POID> en = meter.statByPoid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				CounterPack1.TxMeter m = p.txcaller_poid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_poid_meter.put(key, m);
				}

				INT num = meter.statByPoid.get(key);
				if (num != null)
					m.actx = num.value;
			}
		}

		if (p.txcaller_unknown == null) {
			p.txcaller_unknown = new CounterPack1.TxMeter();
		}
		// Overwrites only actx, so counts set by tx_caller_meter are kept.
		p.txcaller_unknown.actx = meter.unknown;
	}
}
