package valvadex.agent.trace;

import java.net.URLEncoder;

import valvadex.agent.conf.ConfThrottle;
import valvadex.util.StringUtil;

public class RejectUtil {

	/**
	 * The redirect target; with throttle_rejected_forward_param set, the rejected URL is added to
	 * it under that parameter name, e.g. "/busy.html?from=http%3A%2F%2Fhost%2Forder".
	 */
	public static String getRejectUrl(String forward, TraceContext ctx) {
		String param = ConfThrottle.throttle_rejected_forward_param;
		if (StringUtil.isEmpty(param) || ctx == null) {
			return forward;
		}
		// The full request URL is preferred; the service name is used when there is none.
		String url = ctx.http_url != null ? ctx.http_url.toString() : ctx.service_name;
		if (url == null) {
			return forward;
		}
		try {
			url = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			return forward;
		}
		// '&' when the target already has a query: "/busy.html?a=1" becomes
		// "/busy.html?a=1&from=...".
		return forward + (forward.indexOf('?') >= 0 ? '&' : '?') + param + "=" + url;
	}
}
