package valvadex.agent.plugin;

import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the entry of a hook_trace_helper method to the TraceHelperStart plugin; ctx is null outside
 * a transaction.
 */
public class PluginTraceHelperStart {
	static final PluginLoader.Slot<TraceHelperStart> slot = PluginLoader.slot(TraceHelperStart.class);

	public static void process(TraceContext ctx, HookArgs args) {
		TraceHelperStart plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrContext(ctx), args);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
