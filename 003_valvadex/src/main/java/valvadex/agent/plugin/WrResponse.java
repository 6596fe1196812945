package valvadex.agent.plugin;

import valvadex.agent.api.trace.Response;

/**
 * The HTTP response of a transaction as a plugin sees it; the status is 0 and a header null without
 * a response.
 */
public class WrResponse {
	private final Response res;

	public WrResponse(Response res) {
		this.res = res;
	}

	public int getStatus() {
		// 0 without a response, which no real HTTP status uses.
		return res == null ? 0 : res.getStatus();
	}

	public String getHeader(String name) {
		return res == null ? null : res.getHeader(name);
	}
}
