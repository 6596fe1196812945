package valvadex.agent.plugin;

import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the return of a hook_trace_helper method to the TraceHelperEnd plugin; ctx is null outside
 * a transaction.
 */
public class PluginTraceHelperEnd {
	static final PluginLoader.Slot<TraceHelperEnd> slot = PluginLoader.slot(TraceHelperEnd.class);

	public static void process(TraceContext ctx, HookReturn ret) {
		TraceHelperEnd plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrContext(ctx), ret);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
