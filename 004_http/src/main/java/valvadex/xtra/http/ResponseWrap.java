/*
 * Exposes an HttpServletResponse through the agent's Response interface, so the agent can read the
 * status and headers and write text, HTML, redirects or a client-id cookie; write failures are
 * logged rather than thrown.
 */
package valvadex.xtra.http;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ResponseWrap implements Response {
	HttpServletResponse res;

	public ResponseWrap(HttpServletResponse res) {
		this.res = res;
	}

	/**
	 * Shared by all instances: once one call finds getStatus missing, every later call returns 200
	 * without trying it.
	 */
	private static boolean isOldServlet = false;

	public int getStatus() {
		try {
			if (isOldServlet)
				return 200;
			return res.getStatus();
		} catch (NoSuchMethodError t) {
			isOldServlet = true;
			return 200;
		} catch (Throwable t) {
			return 200;
		}
	}

	public boolean sendMessage(String text) {
		try {
			PrintWriter pw = res.getWriter();
			pw.println(text);
			return true;
		} catch (Throwable e) {
			Logger.println("A500", 10 ,e.getMessage());
			return false;
		}
	}

	public boolean sendHtml(String html) {
		try {
			res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			res.setCharacterEncoding("UTF8");
			res.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		// Reports true even when writing failed, unlike sendMessage.
		return true;
	}

	public boolean sendRedirect(String url){
		try {
			res.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
		return true;
	} 
	public boolean setNewClientCookie(long wclientid) {
		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		// The id is stored in Hexa32 form, with the largest max age, the root path and an optional
		// configured domain.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
		if (ConfUser._has_wclient_cookie_domain) {
			c.setDomain(ConfUser.wclient_cookie_domain);
		}
		res.addCookie(c);
		return true;
	}

	public String getHeader(String key) {
		return res.getHeader(key);
	}
}
