package valvadex.agent.plugin;

import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Hands the start of a non-HTTP transaction, with the hooked call, to the AppServiceStart plugin.
 */
public class PluginAppServiceStart {
	static final PluginLoader.Slot<AppServiceStart> slot = PluginLoader.slot(AppServiceStart.class);

	public static void process(TraceContext ctx, HookArgs args) {
		// Taken once, so a reload clearing the slot after the check cannot cause a
		// NullPointerException here.
		AppServiceStart plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrContext(ctx), args);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
