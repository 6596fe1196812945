/*
 * Tracks recently seen user ids with their last-seen time in a linked map capped at 70000 entries.
 * It estimates the number of current users with a HyperLogLog. Ids are recorded only when
 * ConfUser.wclient_enabled is set, and id 0 is ignored.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.KeyGen;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.cardinality.HyperLogLog;

public class MeterUsers {
	public static LongLongLinkedMap users = new LongLongLinkedMap(1001, 1.0f).setMax(70000);
	static Configure conf = Configure.getInstance();

	public static void add(long userid) {
		if (userid == 0) {
			return;
		}
		if (ConfUser.wclient_enabled) {
			// add stores with putLast and addActive with put; both record the current time as the
			// value.
			users.putLast(userid, System.currentTimeMillis());
		}
	}

	public static void addActive(long userid) {
		if (userid == 0) {
			return;
		}
		if (ConfUser.wclient_enabled) {
			users.put(userid, System.currentTimeMillis());
		}
	}

	/**
	 * Synchronized only against concurrent calls of itself; add and addActive are not
	 * synchronized.
	 */
	public static synchronized HyperLogLog getRealtimeUsers() {
		long max_think_time = ConfUser.wclient_thinktime_max;
		final long now = System.currentTimeMillis();
		HyperLogLog loglog = new HyperLogLog();
		if (users.size() == 0) {
			return loglog;
		}

		try {
			Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries();
			while (en.hasMoreElements()) {
				LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
				// Entries idle longer than wclient_thinktime_max are removed here as a side
				// effect. With a limit of 300000, an entry last seen 400000 earlier is dropped,
				// while one seen 100000 earlier is counted.
				if ((now - e.getValue()) > max_think_time) {
					users.remove(e.getKey());
				} else {
					loglog.offer(e.getKey());
				}
			}
		} catch (Throwable t) {
			Logger.println("A211", 10, "METER-USERS " + t);
		}
		return loglog;
	}

	public static void main(String[] args) throws InterruptedException {
		// A manual timing run: it loads 100000 ids, then measures thread CPU for 100 more adds and
		// for one estimate. It prints both in milliseconds, followed by the estimated count.
		for (int i = 1; i <= 100000; i++) {
			long id = KeyGen.next();
			add(id);
		}

		long cpu1 = SysJMX.getCurrentThreadCPUnano();
		for (int i = 1; i <= 100; i++) {
			long id = KeyGen.next();
			add(id);
		}

		long cpu2 = SysJMX.getCurrentThreadCPUnano();

		HyperLogLog log = MeterUsers.getRealtimeUsers();
		long cpu3 = SysJMX.getCurrentThreadCPUnano();

		Thread.sleep(1000);

		System.out.println((cpu2 - cpu1) / 1000000L);
		System.out.println((cpu3 - cpu2) / 1000000L);
		System.out.println("user : " + log.cardinality());
	}
}
