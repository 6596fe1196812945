package valvadex.agent.plugin;

import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Hands every hooked outgoing call (the HttpcASM targets: HTTP clients and the other remote
 * clients) to the RemoteCall plugin as it starts.
 */
public class PluginRemoteCall {
	static final PluginLoader.Slot<RemoteCall> slot = PluginLoader.slot(RemoteCall.class);

	public static void process(TraceContext ctx, HookArgs args) {
		RemoteCall plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrContext(ctx), args);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
