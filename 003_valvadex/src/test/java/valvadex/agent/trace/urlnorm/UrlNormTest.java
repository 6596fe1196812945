/*
 * Sets two normalize patterns, one prefix and auto-normalizing on, and rebuilds the path tree
 * before each test. The shared pattern map and the tree are cleared after each test. The tests
 * then check what UrlNormProxy and URLPrefixProxy return. Where a path should come back unchanged,
 * assertSame checks for the very same String instance, not just an equal one.
 */
package valvadex.agent.trace.urlnorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.value.ListValue;

public class UrlNormTest {
	private Configure conf;

	@Before
	public void setUp() {
		conf = Configure.getInstance();
		conf.reload();
		// Two patterns separated by a comma and a space; the second is the literal form of the
		// first with "me" in place of {id}.
		conf.trace_normalize_urls = "/user/{id}/orders, /user/me/orders";
		conf.trace_normalize_prefix = new String[] { "/static/" };
		conf.trace_auto_normalize_enabled = true;
		conf._is_trace_auto_normalize_base_context = false;
		// The map is cleared before building so URLs added by an earlier test do not join the
		// tree.
		UrlNormPathTreeBuilder.urlNormMap.clear();
		UrlNormPathTreeBuilder.build("test", null);
	}

	@After
	public void tearDown() {
		conf.trace_normalize_urls = "";
		conf.trace_normalize_prefix = new String[0];
		conf._is_trace_auto_normalize_base_context = false;
		UrlNormPathTreeBuilder.urlNormMap.clear();
		UrlNormPathTreeBuilder.tree = null;
	}

	@Test
	public void patternsWinOverIdsAndUnchangedPathsKeepTheirInstance() {
		// 42 sits where the pattern has {id}, so the pattern text is returned.
		assertEquals("/user/{id}/orders", UrlNormProxy.normalize("/user/42/orders"));
		// the literal pattern is preferred to {id}, and equals the path: same instance
		String me = new String("/user/me/orders");
		assertSame(me, UrlNormProxy.normalize(me));
		String about = new String("/about/team");
		// No pattern matches and no segment looks like an id, so the input comes back as is.
		assertSame(about, UrlNormProxy.normalize(about));
	}

	@Test
	public void idSegmentsAreNormalizedWithoutAPattern() {
		// Without any pattern, a numeric segment, a UUID and a 32-character hex segment each
		// become {id}, and a trailing slash is kept.
		assertEquals("/item/{id}/detail", UrlNormProxy.normalize("/item/123/detail"));
		assertEquals("/doc/{id}", UrlNormProxy.normalize("/doc/550e8400-e29b-41d4-a716-446655440000"));
		assertEquals("/t/{id}/", UrlNormProxy.normalize("/t/9f86d081884c7d659a2feaa0c55ad015/"));
		String v = "/api/v2/index.html";
		// "v2" and "index.html" are not taken as ids, so the path is unchanged.
		assertSame(v, UrlNormProxy.normalize(v));

		conf._is_trace_auto_normalize_base_context = true;
		// With a base context set, only paths under /api are auto-normalized; /item/123 stays as
		// it is.
		conf.trace_auto_normalize_base_context = "/api";
		String outside = "/item/123";
		assertSame(outside, UrlNormProxy.normalize(outside));
		assertEquals("/api/{id}", UrlNormProxy.normalize("/api/123"));
	}

	@Test
	public void serverPatternsJoinTheTreeOnRebuild() {
		ListValue urls = new ListValue().add("/shop/{sku}");
		// addUrls reports true when the map changed and false when the same URL is added again.
		assertTrue(UrlNormPathTreeBuilder.urlNormMap.addUrls(urls));
		assertFalse(UrlNormPathTreeBuilder.urlNormMap.addUrls(urls));
		// Patterns from the map take effect only once the tree is built again.
		UrlNormPathTreeBuilder.build("test", null);
		assertEquals("/shop/{sku}", UrlNormProxy.normalize("/shop/shoes"));

		// resetUrls with the same list reports no change, and with an empty list reports a change,
		// which empties the map.
		assertFalse(UrlNormPathTreeBuilder.urlNormMap.resetUrls(urls));
		assertTrue(UrlNormPathTreeBuilder.urlNormMap.resetUrls(new ListValue()));
		UrlNormPathTreeBuilder.build("test", null);
		String shoes = "/shop/shoes";
		assertSame(shoes, UrlNormProxy.normalize(shoes));
	}

	@Test
	public void prefixGroupsEverythingBelowIt() {
		// Anything below the prefix is grouped as the prefix plus "*"; the bare prefix and paths
		// outside it come back unchanged.
		assertEquals("/static/*", URLPrefixProxy.normalize("/static/css/a.css"));
		String exact = "/static/";
		assertSame(exact, URLPrefixProxy.normalize(exact));
		String other = "/home";
		assertSame(other, URLPrefixProxy.normalize(other));
	}
}
