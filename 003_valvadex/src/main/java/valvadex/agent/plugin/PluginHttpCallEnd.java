package valvadex.agent.plugin;

import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

/**
 * Hands the end of a traced outgoing HTTP call, with its status and elapsed time, to the
 * HttpCallEnd plugin.
 */
public class PluginHttpCallEnd {
	static final PluginLoader.Slot<HttpCallEnd> slot = PluginLoader.slot(HttpCallEnd.class);

	public static void process(TraceContext ctx, HttpcStepX step, Object returnValue, Throwable thr) {
		// Read once, so the check and the call see the same plugin even during a reload.
		HttpCallEnd plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			// status and elapsed are copied from step now; later changes to step are not seen by
			// the plugin.
			plugin.process(new WrContext(ctx), new WrHttpCResponse(step.status, step.elapsed, returnValue, thr));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
