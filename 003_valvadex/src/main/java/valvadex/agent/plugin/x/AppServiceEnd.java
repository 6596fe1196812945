/*
 * Base for plugins called when an application service ends, given the trace context and an event
 * object.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;

public abstract class AppServiceEnd extends AbstractPlugin {
	public AppServiceEnd() {
		super("AppServiceEnd");
	}

	abstract public void process(WrContext wctx, Object event);
}
