package valvadex.agent.plugin;

import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the end of a non-HTTP transaction, with the value it returned, to the AppServiceEnd plugin.
 */
public class PluginAppServiceEnd {
	static final PluginLoader.Slot<AppServiceEnd> slot = PluginLoader.slot(AppServiceEnd.class);

	public static void process(TraceContext ctx, Object rtn) {
		// A single volatile read, so the check and the call use the same plugin even while a
		// reload runs.
		AppServiceEnd plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			// A new wrapper on each call; WrContext also copes with a null ctx.
			plugin.process(new WrContext(ctx), rtn);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
