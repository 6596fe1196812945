package valvadex.agent.plugin;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the end of a traced HTTP request to the HttpServiceEnd plugin, before the transaction is
 * recorded, so the plugin can still rename it or add fields.
 */
public class PluginHttpServiceEnd {
	static final PluginLoader.Slot<HttpServiceEnd> slot = PluginLoader.slot(HttpServiceEnd.class);

	public static void process(TraceContext ctx, Request req, Response res) {
		HttpServiceEnd plugin = slot.plugin;
		// The slot is read once, and with no plugin the transaction is recorded unchanged.
		if (plugin == null)
			return;
		try {
			// req or res may be null; the wrappers then return null, or 0 for the status.
			plugin.process(new WrContext(ctx), new WrRequest(req), new WrResponse(res));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
