package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntKeyLinkedMap;

/**
 * The outgoing HTTP calls that ended in the interval, in total and (httpc_host_meter_enabled) per
 * remote host, with the calls still running per host as ServiceActiveTransaction metered them.
 */
public class ServiceHttpCall implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		MeterHTTPC meter = MeterHTTPC.getInstance();
		// Read and reset in one call, so no call is counted in two intervals.
		MeterHTTPC.Bucket b = meter.getBucketReset();
		p.httpc_count = b.count;
		p.httpc_time = b.time;
		p.httpc_error = b.error;

		if (conf.httpc_host_meter_enabled == false)
			return;
		// Taken before resetStat, in this order, so the entries below are those of the interval
		// just ended.
		IntKeyLinkedMap<MeterHTTPC.Bucket> stat = meter.stat;
		meter.resetStat();

		// intern() creates a TxMeter through create() for a host not seen yet.
		IntKeyLinkedMap<CounterPack1.TxMeter> hosts = new IntKeyLinkedMap<CounterPack1.TxMeter>() {
			protected CounterPack1.TxMeter create(int key) {
				return new CounterPack1.TxMeter();
			}
		};
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<MeterHTTPC.Bucket>> en = stat.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<MeterHTTPC.Bucket> e = en.nextElement();
			CounterPack1.TxMeter m = hosts.intern(e.getKey());
			m.count = e.getValue().count;
			m.time = e.getValue().time;
			m.error = e.getValue().error;
		}
		if (conf.actx_meter_enabled) {
			MeterActiveX actx = MeterActiveX.getInstance();
			// A host with only running calls gets an entry with count 0.
			p.httpc_active_slice = active(hosts, actx.act_httpc, actx.act_httpc_slice);
		}
		// With no host, httpc_host_meter stays unset instead of empty.
		if (hosts.size() > 0) {
			p.httpc_host_meter = hosts;
		}
	}

	/**
	 * Sets actx from the active counts MeterActiveX kept per key: the plain counts, or with
	 * actx_slice_meter_enabled the counts by elapsed slice, whose copy is returned for the pack.
	 * ServiceSql uses it too.
	 */
	static IntKeyLinkedMap<short[]> active(IntKeyLinkedMap<CounterPack1.TxMeter> meters, IntIntLinkedMap counts,
			IntKeyLinkedMap<short[]> slices) {
		if (counts != null) {
			IntEnumer en = counts.keys();
			while (en.hasMoreElements()) {
				int key = en.nextInt();
				// An entry is made even for a key with no ended calls.
				meters.intern(key).actx = counts.get(key);
			}
		}
		// Without slices the plain counts set above stand, and the pack gets no slice map.
		if (slices == null || slices.size() == 0)
			return null;
		IntKeyLinkedMap<short[]> out = new IntKeyLinkedMap<short[]>();
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<short[]>> en = slices.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<short[]> e = en.nextElement();
			// A copy, so the pack keeps this cycle's figures whatever MeterActiveX later does with
			// its arrays.
			short[] s = e.getValue().clone();
			out.put(e.getKey(), s);
			// Overrides the plain count: e.g. {2, 1, 0} gives actx 3.
			meters.intern(e.getKey()).actx = s[0] + s[1] + s[2];
		}
		return out;
	}
}
