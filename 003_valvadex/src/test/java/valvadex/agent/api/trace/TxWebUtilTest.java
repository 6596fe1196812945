/*
 * Checks how TxWebUtil reads the client id from the Cookie header or issues a new one, and how it
 * decides static content from a path's last segment.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class TxWebUtilTest {

	@Test
	public void clientIdComesFromTheCookieOrANewCookieIsSet() {
		HttpStub.Req req = new HttpStub.Req("/");
		HttpStub.Res res = new HttpStub.Res(200);
		// The id sits in Hexa32 form between other cookies. It must be found, and no new cookie is
		// set.
		req.headers.put("Cookie", "a=1; VALVADEX=" + Hexa32.toString32(12345L) + "; b=2");
		assertEquals(12345L, TxWebUtil.getWCID(req, res, 7));
		assertEquals(0L, res.newCookie);

		req.headers.put("Cookie", "a=1");
		// Without the cookie the result is 0, not the default 7, and a new cookie id is issued.
		assertEquals(0L, TxWebUtil.getWCID(req, res, 7));
		assertTrue(res.newCookie != 0L);

		// a Cookie header at the limit gets no new cookie and gives the default
		res.newCookie = 0L;
		StringBuilder big = new StringBuilder();
		// Grows the header to at least wclient_cookie_limit characters in 13-character pieces.
		while (big.length() < ConfUser.wclient_cookie_limit) {
			big.append("x=1234567890;");
		}
		req.headers.put("Cookie", big.toString());
		// At the limit, the default 7 comes back and no cookie is set.
		assertEquals(7L, TxWebUtil.getWCID(req, res, 7));
		assertEquals(0L, res.newCookie);

		assertEquals("2", TxWebUtil.parseCookie("a=1; b=2", "b"));
		assertEquals(null, TxWebUtil.parseCookie("a=1", "b"));
	}

	@Test
	public void staticContentIsDecidedByTheLastSegmentsExtension() {
		Configure.getInstance().reload();
		assertTrue(TxWebUtil.isStaticContents("/img/a.png"));
		// Only the last segment counts: .png in a middle segment does not make the path static.
		assertFalse(TxWebUtil.isStaticContents("/a.png/page"));
		assertFalse(TxWebUtil.isStaticContents("/page"));
	}
}
