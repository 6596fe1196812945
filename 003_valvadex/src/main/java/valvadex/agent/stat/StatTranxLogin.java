/*
 * Counts transactions per pair of login id and URL hash during an interval, and on send flattens
 * them into a columnar StatGeneralPack with id "login". getService hands out the TimeCount for a
 * pair from a bounded map sized from configuration. send copies each entry's key parts and
 * counters into parallel lists, clears the table, and passes the pack to the zip thread or the
 * direct sender.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.var.I2;
import valvadex.util.IntList;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;

public class StatTranxLogin {

	private static StatTranxLogin instance;

	public static synchronized StatTranxLogin getInstance() {
		if (instance == null) {
			instance = new StatTranxLogin();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 7000;
	private final LinkedMap<I2, TimeCount> table = new LinkedMap<I2, TimeCount>(TABLE_MAX_SIZE + 1, 1) {
		protected TimeCount create(I2 k) {
			if (this.isFull())
				return null;
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxLogin() {
		table.setMax(ConfStat.stat_login_max_count);
		ConfObserver.add("StatTranxLogin", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_login_max_count);
			}
		});
	}

	public TimeCount getService(int login, int urlhash) {
		// I2 holds the login in v1 and the URL hash in v2, matching the columns send fills.
		// Returns null when the pair is new and the table is full.
		return table.intern(new I2(login, urlhash));
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			// Five columns sized to the table; row i across them is one login and URL pair.
			IntList login = new IntList(table.size());
			IntList url = new IntList(table.size());
			IntList count = new IntList(table.size());
			IntList error = new IntList(table.size());
			LongList time = new LongList(table.size());
			Enumeration<LinkedMap.LinkedEntry<I2, TimeCount>> en = table.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<I2, TimeCount> ent = en.nextElement();
				I2 k = ent.getKey();
				TimeCount v = ent.getValue();
				login.add(k.v1);
				url.add(k.v2);
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			// Cleared only after all entries are copied, so the lists hold the whole interval.
			table.clear();

			StatGeneralPack out;			
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				// Start is one minute before now, e.g. now 180000 gives 120000.
				out.dataStartTime = now - 60 * 1000;
			} else {
				out = new StatGeneralPack();
			}
			out.put("login", login);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);
			out.id = "login";
			out.time = now;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(out);
			} else {
				DataPackSender.send(out);
			}
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

}
