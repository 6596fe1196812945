/*
 * Checks RequestQueue as a bounded first-in first-out queue. put returns false when the queue is
 * full, and setCapacity raises the limit for later puts. get blocks until another thread puts an
 * item, and get with a timeout returns null once about that many ms have passed.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestQueueTest {

	@Test
	public void putRefusesWhenFullAndTimedGetGivesNull() {
		RequestQueue<String> q = new RequestQueue<String>(2);
		assertTrue(q.put("a"));
		assertTrue(q.put("b"));
		assertFalse(q.put("c"));
		q.setCapacity(3);
		assertTrue(q.put("c"));
		assertEquals("a", q.get());
		assertEquals("b", q.get(10));
		assertEquals("c", q.get(10));
		long t = System.currentTimeMillis();
		assertNull(q.get(50));
		// The check allows 45 ms rather than 50, leaving room for clock granularity.
		assertTrue(System.currentTimeMillis() - t >= 45);
	}

	@Test
	public void getWaitsForAnotherThread() throws Exception {
		final RequestQueue<String> q = new RequestQueue<String>(1);
		Thread t = new Thread() {
			public void run() {
				ThreadUtil.sleep(50);
				q.put("x");
			}
		};
		t.start();
		assertEquals("x", q.get());
		t.join();
	}
}
