/*
 * Collects per-service transaction records keyed by URL hash and, on send, ships them in one of
 * two pack formats chosen from configuration. getService hands out the record for a hash from a
 * bounded map. send drains that map into a list and clears it. It then builds either a
 * StatTransactionPack1, which carries the mtrace spec hash and service version, or a plain
 * StatTransactionPack.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack1;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

public class StatTranx {

	private static StatTranx instance;

	public static synchronized StatTranx getInstance() {
		if (instance == null) {
			instance = new StatTranx();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>(TABLE_MAX_SIZE + 1, 1) {
		protected TransactionRec create(int k) {
			if (this.isFull())
				return null;
			TransactionRec r = new TransactionRec();
			r.setUrlHash(k);
			return r;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranx() {
		table.setMax(ConfStat.stat_tx_max_count);
		ConfObserver.add("StatTranx", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_tx_max_count);
			}
		});
	}

	public TransactionRec getService(int hash) {
		// Returns null when the hash is new and the table already holds its configured maximum, so
		// callers must check.
		return table.intern(hash);
	}

	protected void send(long now) {
		if (table.size() == 0) {
			return;
		}
		try {
			List<TransactionRec> p = new ArrayList<TransactionRec>(table.size() + 10);
			Enumeration<TransactionRec> en = table.values();
			while (en.hasMoreElements()) {
				p.add(en.nextElement());
			}
			table.clear();

			// [if] service1 true
			// or if service v4 이상 -> service1
			// else if mtrace true and mtrace.enable true and mtrace_spec exist
			// -> warning
			// else then service 0

			if (ConfMTrace.stat_service1_enabled || ConfStat.stat_service_version >= 4) {
				// Reached when service1 is enabled or the service version is 4 or more; e.g.
				// version 3 with service1 off takes the else branch.
				StatTransactionPack1 out;
				
				if (ConfStat.stat_1m_enabled) {
					out = new StatTransactionPack1(PackEnum.STAT_TRANSACTION_1_1M);
					out.dataStartTime = now - 60 * 1000;
				} else {
					out = new StatTransactionPack1();
				}
				
				out.time = now;
				// Spec hash and version are the values in effect at send time, not when the
				// records were filled.
				out.spec = ConfMTrace.mtrace_spec_hash;
				out.version = ConfStat.stat_service_version;
				out.setRecords(p);
				if (ConfStat.stat_zip_enabled) {
					ZipPackThread.getInstance().add(out);
				} else {
					DataPackSender.send(out);
				}

			} else {
				if (ConfMTrace.stat_mtrace_enabled && ConfMTrace.mtrace_enabled && ConfMTrace.mtrace_spec_hash != 0) {
					// Logged only when mtrace stats, mtrace itself and a nonzero spec hash are all
					// set while the older format is used.
					Logger.red("Please set 'stat_service1_enabled=true', currently 'MSA analysis' is fail");
				}
				StatTransactionPack out;
				out = new StatTransactionPack();
				
				out.time = now;
				out.setRecords(p);
				// This format always goes straight to DataPackSender, whatever stat_zip_enabled
				// says, and has no one-minute variant.
				DataPackSender.send(out);

			}
			
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}

}
