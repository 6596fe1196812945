/*
 * Reads or assigns a web client id, either from the VALVADEX cookie decoded from Hexa32 or from a
 * custom cookie or header value hashed to a long. A fresh random cookie is issued when no id is
 * found, and zero means no id is known for this request.
 */
package valvadex.xtra.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

@Deprecated
class WClientUtil {
	static Configure conf = Configure.getInstance();
	private static final String COOKIE_NAME = "VALVADEX";

	/**
	 * Returns the id from an existing VALVADEX cookie; otherwise sets a new random cookie and
	 * returns 0. The match is a plain substring, so a cookie whose name contains VALVADEX also
	 * matches, and the value starts one character after the name, skipping "=".
	 */
	public static long getWCID(HttpServletRequest req, HttpServletResponse res, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie != null) {
				int x1 = cookie.indexOf(COOKIE_NAME);
				if (x1 >= 0) {
					String value = null;
					int x2 = cookie.indexOf(';', x1);
					// Example: for "a=1; VALVADEX=k9", x1 is 5 and no ';' follows, so the value is
					// the substring from 5+8+1=14, which is "k9".
					if (x2 > 0) {
						value = cookie.substring(x1 + COOKIE_NAME.length() + 1, x2);
					} else {
						value = cookie.substring(x1 + COOKIE_NAME.length() + 1);
					}
					// If the value fails to decode, the code falls through and issues a fresh
					// cookie, unless the header is at the length limit.
					try {
						return Hexa32.toLong32(value);
					} catch (Throwable e) {
					}
				}
				// A header at or over the configured limit gets defValue and no new cookie.
				if (cookie.length() >= ConfUser.wclient_cookie_limit) {
					return defValue;
				}
			}
			Cookie c = new Cookie(COOKIE_NAME, Hexa32.toString32(KeyGen.next()));
			c.setMaxAge(Integer.MAX_VALUE);
			c.setPath("/");
			if (ConfUser._has_wclient_cookie_domain) {
				c.setDomain(ConfUser.wclient_cookie_domain);
			}
			res.addCookie(c);
			// The new id is only sent to the client, so this request still returns 0.
			return 0;
		} catch (Throwable t) {
			Logger.println("A502",10, ""+t);
			return 0;
		}
	}
	
	public static String parseCookie(String cookie, String key){
		try{
			// Unlike the other parsers, this searches for the key followed by '='. Any error, such
			// as a null cookie, yields null.
			int x1 = cookie.indexOf(key+"=");
			if(x1<0){
				return null;
			}
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			return value;
		}catch(Throwable e){
			return null;
		}
	}

	public static long getWCIDCustom(HttpServletRequest req, HttpServletResponse res, String key) {
		if (key == null || key.length() == 0) {
			return 0;
		}
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null) {
				return 0;
			}
			// The key is matched without '=', and the raw value is then hashed to a long id;
			// errors are logged and give 0.
			int x1 = cookie.indexOf(key);
			if (x1 < 0) {
				return 0;
			}
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null) {
				return 0;
			}
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A503",10, ""+t);
			return 0;
		}
	}

	public static long getWCIDFromHeader(HttpServletRequest req) {
		String ticket = req.getHeader(ConfUser.wclient_header_key);
		if (ticket != null && ticket.length() > 0) {
			return HashUtil.hash(ticket);
		}
		return 0;
	}
}
