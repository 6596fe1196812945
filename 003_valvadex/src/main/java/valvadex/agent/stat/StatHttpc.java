/*
 * Accumulates per-interval timing statistics for outgoing HTTP calls, keyed by target URL hash,
 * host and port, and ships them as one pack per send. addHttpcTime interns a record for the key in
 * a bounded linked map. It then folds each sample into the record's count, sum, sum of squares,
 * min, max and error count. send copies out every record, empties the map and hands a
 * StatHttpcPack to either the zip thread or the direct sender. The map limit is taken from
 * configuration at construction and reapplied through a ConfObserver callback.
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
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.util.LinkedMap;

public class StatHttpc {
	/**
	 * Map key; equality and hash cover all three ints, so the same URL hash reached on a different
	 * host or port gets its own record.
	 */
	private static class HTTPC {
		int url;
		int host;
		int port;

		public HTTPC(int urlHash, int host, int port) {
			super();
			this.url = urlHash;
			this.host = host;
			this.port = port;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + host;
			result = prime * result + port;
			result = prime * result + url;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HTTPC other = (HTTPC) obj;
			if (host != other.host)
				return false;
			if (port != other.port)
				return false;
			if (url != other.url)
				return false;
			return true;
		}

	}

	private static StatHttpc instance;

	public static synchronized StatHttpc getInstance() {
		if (instance == null) {
			instance = new StatHttpc();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	/**
	 * The table refuses new keys once it is full (stat_httpc_max_count), and create returns null
	 * at that point. Callers must therefore handle a null record and drop the sample.
	 */
	private final LinkedMap<HTTPC, HttpcRec> table = new LinkedMap<HTTPC, HttpcRec>(TABLE_MAX_SIZE + 1, 1) {
		protected HttpcRec create(HTTPC k) {
			if (this.isFull()) {
				return null;
			}
			HttpcRec r = new HttpcRec();
			r.setUrlHostPort(k.url, k.host, k.port);
			// Starts at Integer.MAX_VALUE so the first Math.min keeps the first sample, e.g.
			// min(MAX_VALUE, 30) = 30.
			r.time_min = Integer.MAX_VALUE;
			return r;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatHttpc() {
		// The field initializer has already built table with the fixed 5000 limit; this replaces
		// it with the configured value, and the registered Runnable reapplies that value whenever
		// it is run.
		table.setMax(ConfStat.stat_httpc_max_count);
		ConfObserver.add("StatHttpc", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_httpc_max_count);
			}
		});
	}

	protected HttpcRec getHttpc(int url, int host, int port) {
		// A new key object is built per call; intern matches it to an existing entry through
		// HTTPC.equals and hashCode. The result is null when the key is new and the table is full.
		return table.intern(new HTTPC(url, host, port));
	}

	protected Configure conf = Configure.getInstance();

	public void addHttpcTime(int urlHash, int httpc_url_hash, int httpc_host, int httpc_port, int elapsed, boolean isErr) {
		// A zero target URL hash means there is no call to record, so the sample is dropped.
		if (httpc_url_hash == 0)
			return;

		HttpcRec httpcRec = getHttpc(httpc_url_hash, httpc_host, httpc_port);
		if (httpcRec != null) {
			httpcRec.count_total++;
			httpcRec.time_sum += elapsed;
			// Widening to long before multiplying keeps large samples from overflowing: 50000 *
			// 50000 is 2,500,000,000, above Integer.MAX_VALUE.
			httpcRec.time_sqr_sum += elapsed * (long) elapsed;
			httpcRec.time_max = Math.max(httpcRec.time_max, elapsed);
			httpcRec.time_min = Math.min(httpcRec.time_min, elapsed);
			if (isErr)
				httpcRec.count_error++;

			// Holds the service of the most recent sample only; earlier values are overwritten.
			httpcRec.service = urlHash;
		}

	}

	protected void send(long time) {
		if (table.size() == 0)
			return;
		try {
			List<HttpcRec> lst = new ArrayList<HttpcRec>(table.size() + 10);
			Enumeration<HttpcRec> en = table.values();
			while (en.hasMoreElements()) {
				lst.add(en.nextElement());
			}
			// Cleared right after copying, so the next interval starts from an empty table while
			// the list keeps this interval's record objects.
			table.clear();
			StatHttpcPack pack;
			 
			if (ConfStat.stat_1m_enabled) {
				pack = new StatHttpcPack(PackEnum.STAT_HTTPC_1M);
				// With one-minute stats the pack covers the minute ending at time, e.g. time
				// 120000 gives a start of 60000.
				pack.dataStartTime = time - 60 * 1000;
			} else {
				pack = new StatHttpcPack();
			}
			pack.setRecords(lst);
			pack.time = time;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(pack);
			} else {
				DataPackSender.send(pack);
			}

		} catch (Exception e) {
			Logger.println("A202", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}

}
