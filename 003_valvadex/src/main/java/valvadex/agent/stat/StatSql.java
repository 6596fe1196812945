/*
 * Aggregates SQL execution statistics per interval, keyed by a connection id and a SQL hash packed
 * into one long. The add methods intern a SqlRec for the pair in a bounded map and update its
 * fetch, update or timing fields. send copies out every record, empties the map and ships a
 * StatSqlPack, with the v2 record encoding chosen by configuration. The size limit comes from
 * configuration and is reapplied by a ConfObserver callback.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatSqlPack;
import valvadex.util.BitUtil;
import valvadex.util.LongKeyLinkedMap;

public class StatSql {
	private static StatSql instance;

	public static synchronized StatSql getInstance() {
		if (instance == null) {
			instance = new StatSql();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final LongKeyLinkedMap<SqlRec> table = new LongKeyLinkedMap<SqlRec>(TABLE_MAX_SIZE + 1, 1) {
		protected SqlRec create(long k) {
			if (this.isFull())
				return null;
			// Splits the key built by BitUtil.composite in getSql back into dbc and sql, so the
			// record carries both ids.
			int dbc = BitUtil.getHigh(k);
			int sql = BitUtil.getLow(k);
			SqlRec r = new SqlRec();
			r.setDbcSql(dbc, sql);
			// Starts at Integer.MAX_VALUE so the first sample becomes the minimum.
			r.time_min = Integer.MAX_VALUE;
			return r;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatSql() {
		table.setMax(ConfStat.stat_sql_max_count);
		ConfObserver.add("StatSql", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_sql_max_count);
			}
		});
	}

	protected SqlRec getSql(int dbc, int sql) {
		// Returns null for a new key when the table is full; every caller checks for it.
		return table.intern(BitUtil.composite(dbc, sql));
	}

	public void addFetch(int dbc, int sql, int count, int time) {
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.fetch_count += count;
			r.fetch_time += time;
		}
	}

	public void addUpdate(int dbc, int sql, int updated) {
		// A zero SQL hash is dropped, as in both addSqlTime overloads.
		if (sql == 0)
			return;

		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.update_count += updated;
		}
	}

	public void addSqlActive(int dbc, int sql) {

	}

	protected Configure conf = Configure.getInstance();

	public void addSqlTime(int urlHash, int dbc, int sql, int elapsed, boolean isErr) {
		if (sql == 0)
			return;

		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.count_total++;
			r.time_sum += elapsed;
			// The long cast keeps the square from overflowing int for elapsed values above 46340.
			r.time_sqr_sum += elapsed * (long) elapsed;
			r.time_min = Math.min(r.time_min, elapsed);
			r.time_max = Math.max(r.time_max, elapsed);

			if (isErr) {
				r.count_error++;
			}
			// service is set on every sample, so it names the caller of the latest one.
			r.service = urlHash;
		}
	}
	
	public void addSqlTime(int urlHash, long txid, int dbc, int sql, int elapsed, boolean isErr) {
		if (sql == 0)
			return;

		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.count_total++;
			r.time_sum += elapsed;
			r.time_sqr_sum += elapsed * (long) elapsed;
			r.time_min = Math.min(r.time_min, elapsed);
			// In this overload, service and txid_slowest change only when the sample is at least
			// the current max. Because the test is <=, a tie replaces them with the latest
			// transaction.
			if (r.time_max <= elapsed) {
				r.time_max = elapsed;
				r.service = urlHash;
				r.txid_slowest = txid;
			}
			if (isErr) {
				r.count_error++;
				// Keeps the txid of the most recent error only.
				r.txid_error = txid;
			}
		}
	}

	protected void send(long time) {
		if (table.size() == 0)
			return;

		try {
			List<SqlRec> lst = new ArrayList<SqlRec>(table.size() + 10);
			Enumeration<SqlRec> en = table.values();
			while (en.hasMoreElements()) {
				lst.add(en.nextElement());
			}
			table.clear();

			StatSqlPack pack;
			 
			if (ConfStat.stat_1m_enabled) {
				pack = new StatSqlPack(PackEnum.STAT_SQL_1M);
				pack.dataStartTime = time - 60 * 1000;
			} else {
				pack = new StatSqlPack();
			}
			// The table is already cleared here, so an exception from this point on drops the
			// interval's records; it is only logged.
			pack.setRecords(lst, ConfStat.stat_sql_v2_enabled);
			pack.time = time;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(pack);
			} else {
				DataPackSender.send(pack);
			}

		} catch (Exception e) {
			Logger.println("A199", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}

}
