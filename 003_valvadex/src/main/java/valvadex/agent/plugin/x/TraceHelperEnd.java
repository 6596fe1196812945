/*
 * Base for plugins called when a traced method returns, given the trace context and the hook's
 * return data.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookReturn;

public abstract class TraceHelperEnd extends AbstractPlugin {
	public TraceHelperEnd() {
		super("TraceHelperEnd");
	}
	
	abstract public void process(WrContext p, HookReturn r);
}
