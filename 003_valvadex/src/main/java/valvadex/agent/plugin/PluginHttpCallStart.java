package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.trace.TraceContext;

/**
 * Hands a traced outgoing HTTP call to the HttpCallStart plugin once its host, port and url are
 * known (ctx.httpc_*); client is the hooked client object, or null for a call made through the API.
 */
public class PluginHttpCallStart {
	static final PluginLoader.Slot<HttpCallStart> slot = PluginLoader.slot(HttpCallStart.class);

	public static void process(TraceContext ctx, Object client) {
		HttpCallStart plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			// host, port and url are read from ctx at this moment, so this must run after they are
			// set.
			plugin.process(new WrContext(ctx), new WrHttpCRequest(ctx.httpc_host, ctx.httpc_port, ctx.httpc_url, client));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
