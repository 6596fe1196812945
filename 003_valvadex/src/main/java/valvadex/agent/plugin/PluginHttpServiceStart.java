/*
 * Passes the start of a traced HTTP request, wrapped, to the loaded HttpServiceStart plugin; any
 * plugin failure is logged, not thrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the start of a traced HTTP request to the HttpServiceStart plugin.
 */
public class PluginHttpServiceStart {
	static final PluginLoader.Slot<HttpServiceStart> slot = PluginLoader.slot(HttpServiceStart.class);

	public static void process(TraceContext ctx, Request req, Response res) {
		// Read once, so a reload clearing the plugin cannot null it mid-call.
		HttpServiceStart plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrContext(ctx), new WrRequest(req), new WrResponse(res));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
