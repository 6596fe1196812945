/*
 * Base for plugins called when an application service starts, given the trace context and the
 * hook's arguments.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class AppServiceStart extends AbstractPlugin {
	public AppServiceStart() {
		super("AppServiceStart");
	}

	abstract public void process(WrContext wctx, HookArgs event);
}
