package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

/**
 * Web helpers over the agent's own Request and Response: static content by extension, and the
 * client id (wclient) read from the VALVADEX cookie, a header or a custom cookie.
 */
public class TxWebUtil {
	private static final String VALVADEX_COOKIE = "VALVADEX";

	/**
	 * True when the last path segment has an extension listed as static content.
	 */
	public static boolean isStaticContents(String serviceName) {
		int x = serviceName.lastIndexOf('.');
		// Only a dot in the last segment counts: in "/a.b/c" the dot comes before the last slash,
		// so the result is false.
		if (x < 0 || x < serviceName.lastIndexOf('/')) {
			return false;
		}
		return Configure.getInstance().isStaticContents(serviceName.substring(x + 1));
	}

	/**
	 * Returns the id of an existing VALVADEX cookie; otherwise sets a new random one and returns 0.
	 * The name is matched as a plain substring and the value starts one character after it,
	 * skipping "=". A Cookie header at or past wclient_cookie_limit gets no new cookie and gives
	 * defValue.
	 */
	public static long getWCID(Request req, Response res, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie != null) {
				String value = cookieValue(cookie, VALVADEX_COOKIE);
				if (value != null) {
					try {
						// A value that does not parse falls through to the limit check and may get
						// a fresh cookie.
						return Hexa32.toLong32(value);
					} catch (Throwable e) {
					}
				}
				// A long Cookie header gets no further cookie added, and the caller gets defValue
				// instead of 0.
				if (cookie.length() >= ConfUser.wclient_cookie_limit) {
					return defValue;
				}
			}
			// 0 tells the caller that no id existed yet; the new id only reaches the browser
			// through the response.
			res.setNewClientCookie(KeyGen.next());
			return 0;
		} catch (Throwable t) {
			Logger.println("A502", 10, "" + t);
			return 0;
		}
	}

	/**
	 * Returns the text after "key=" up to the next ';' or the end, or null when the key is absent
	 * or input is null.
	 */
	public static String parseCookie(String cookie, String key) {
		try {
			// Unlike cookieValue(cookie, name), this lookup needs "key=", so a key that is only a
			// prefix of a longer name is not matched.
			int x1 = cookie.indexOf(key + "=");
			if (x1 < 0) {
				return null;
			}
			return cookieValue(cookie, x1, key);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * A hash of the value of the cookie named key (matched as a substring, without "="), or 0.
	 */
	public static long getWCIDCustom(Request req, Response res, String key) {
		// An empty key would match at index 0 of any header, so it is refused first.
		if (key == null || key.length() == 0) {
			return 0;
		}
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null) {
				return 0;
			}
			String value = cookieValue(cookie, key);
			if (value == null) {
				return 0;
			}
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A503", 10, "" + t);
			return 0;
		}
	}

	/**
	 * Returns 0 when the configured header is missing or empty, otherwise a hash of its value.
	 */
	public static long getWCIDFromHeader(Request req) {
		String ticket = req.getHeader(ConfUser.wclient_header_key);
		// An empty header counts as missing.
		if (ticket != null && ticket.length() > 0) {
			return HashUtil.hash(ticket);
		}
		return 0;
	}

	private static String cookieValue(String cookie, String name) {
		int x1 = cookie.indexOf(name);
		return x1 < 0 ? null : cookieValue(cookie, x1, name);
	}

	private static String cookieValue(String cookie, int x1, String name) {
		// The search for ';' starts at the name, so a ';' before it does not cut the value. With
		// "a=1; VALVADEX=3k; b=2", x1 is 5, the value starts at 5+8+1=14, ';' is at 16, and the
		// result is "3k".
		int x2 = cookie.indexOf(';', x1);
		if (x2 > 0) {
			return cookie.substring(x1 + name.length() + 1, x2);
		}
		return cookie.substring(x1 + name.length() + 1);
	}
}
