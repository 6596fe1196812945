/*
 * Checks that counting realtime users removes from MeterUsers.users any entry last seen longer ago
 * than the think time.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.conf.ConfUser;

public class MeterUsersTest {

	@Test
	public void realtimeUsersDropThoseIdleLongerThanTheThinkTime() {
		long before = MeterUsers.getRealtimeUsers().cardinality();
		int size = MeterUsers.users.size();
		MeterUsers.add(-11);
		MeterUsers.add(-12);
		MeterUsers.add(0);
		MeterUsers.users.put(-13, System.currentTimeMillis() - ConfUser.wclient_thinktime_max - 1000);
		// Three ids and one direct put grow the map by three, so adding id 0 leaves the map
		// unchanged.
		assertEquals(size + 3, MeterUsers.users.size());
		// The entry for -13 is 1 s past wclient_thinktime_max, so the count covers two users and
		// drops that entry from the map.
		assertEquals(before + 2, MeterUsers.getRealtimeUsers().cardinality());
		assertEquals(size + 2, MeterUsers.users.size());
	}
}
