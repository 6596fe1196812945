package valvadex.agent.plugin;

import valvadex.agent.api.trace.Request;

/**
 * The HTTP request of a transaction as a plugin sees it; every getter gives null without a request.
 */
public class WrRequest {
	/**
	 * May be null; every getter then returns null.
	 */
	private final Request req;

	public WrRequest(Request req) {
		this.req = req;
	}

	public String getHeader(String name) {
		return req == null ? null : req.getHeader(name);
	}

	public String getParameter(String name) {
		return req == null ? null : req.getParameter(name);
	}

	public String getRequestURI() {
		return req == null ? null : req.getRequestURI();
	}

	public String getQueryString() {
		return req == null ? null : req.getQueryString();
	}

	public String getMethod() {
		return req == null ? null : req.getMethod();
	}

	public String getRemoteAddr() {
		return req == null ? null : req.getRemoteAddr();
	}

	/**
	 * The raw attribute object, whatever the application stored.
	 */
	public Object getAttribute(String key) {
		return req == null ? null : req.getAttribute(key);
	}
}
