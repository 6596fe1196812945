/*
 * Pins the * rules of StrMatch: a star matches any run of characters, empty included, at the
 * start, end or middle. A pattern without a star must equal the whole text, and null does not
 * match even *. Equal patterns count as one element of a LinkedSet.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrMatchTest {

	@Test
	public void starMatchesAnyRunAtStartEndOrMiddle() {
		assertTrue(new StrMatch("*").include(""));
		assertTrue(new StrMatch("/api/*").include("/api/order"));
		// Text before the star must sit at the start, so /web/api/order is no match.
		assertFalse(new StrMatch("/api/*").include("/web/api/order"));
		assertTrue(new StrMatch("*Controller.list").include("com.x.OrderController.list"));
		assertFalse(new StrMatch("*Controller.list").include("com.x.OrderController.list2"));
		assertTrue(new StrMatch("*order*").include("/v1/order/7"));
		// Each star matches its own run, here shop and User.
		assertTrue(new StrMatch("com.*.dao.*Impl").include("com.shop.dao.UserImpl"));
		assertFalse(new StrMatch("com.*.dao.*Impl").include("com.shop.web.UserImpl"));
		// prefix and suffix may not overlap
		assertFalse(new StrMatch("ab*bc").include("abc"));
		assertTrue(new StrMatch("/exact").include("/exact"));
		assertFalse(new StrMatch("/exact").include("/exact/"));
		assertFalse(new StrMatch("*").include(null));
	}

	@Test
	public void equalPatternsAreOneSetElement() {
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		set.put(new StrMatch("a*"));
		set.put(new StrMatch("a*"));
		set.put(new StrMatch("b*"));
		assertEquals(2, set.size());
		// The set keeps insertion order, so b* is the second element.
		assertEquals("b*", set.getArray(new StrMatch[0])[1].toString());
	}
}
