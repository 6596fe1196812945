/*
 * Copies MeterSQL's interval totals into the pack; then, when enabled, builds a TxMeter map keyed
 * by connection hash from the meter's stat entries and fills its active counts through
 * ServiceHttpCall.active.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntKeyLinkedMap;

/**
 * The SQL statements and fetches of the interval, in total and (sql_dbc_meter_enabled) per DB
 * connection, with the statements still running per connection as ServiceActiveTransaction
 * metered them.
 */
public class ServiceSql implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		MeterSQL meter = MeterSQL.getInstance();
		MeterSQL.Bucket b = meter.getBucketReset();
		p.sql_count = b.count;
		p.sql_time = b.time;
		p.sql_error = b.error;
		p.sql_fetch_count = b.fetch_count;
		p.sql_fetch_time = b.fetch_time;

		if (conf.sql_dbc_meter_enabled == false)
			return;
		IntKeyLinkedMap<MeterSQL.Bucket> stat = meter.stat;
		meter.resetStat();

		// intern calls this create for a key not yet present, so each connection hash gets exactly
		// one TxMeter.
		IntKeyLinkedMap<CounterPack1.TxMeter> dbcs = new IntKeyLinkedMap<CounterPack1.TxMeter>() {
			protected CounterPack1.TxMeter create(int key) {
				return new CounterPack1.TxMeter();
			}
		};
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<MeterSQL.Bucket>> en = stat.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<MeterSQL.Bucket> e = en.nextElement();
			CounterPack1.TxMeter m = dbcs.intern(e.getKey());
			m.count = e.getValue().count;
			m.time = e.getValue().time;
			m.error = e.getValue().error;
		}
		if (conf.actx_meter_enabled) {
			MeterActiveX actx = MeterActiveX.getInstance();
			// active also interns keys found only among running statements, so a connection with
			// no finished statement still appears, with count 0 and its actx set.
			p.sql_active_slice = ServiceHttpCall.active(dbcs, actx.act_sql, actx.act_sql_slice);
		}
		// An empty map is left out, so sql_dbc_meter stays unset rather than empty.
		if (dbcs.size() > 0) {
			p.sql_dbc_meter = dbcs;
		}
	}
}
