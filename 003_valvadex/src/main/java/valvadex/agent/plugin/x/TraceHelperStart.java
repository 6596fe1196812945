/*
 * Base for plugins called when a traced method starts, given the trace context and the hook's
 * arguments.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class TraceHelperStart extends AbstractPlugin {

	public TraceHelperStart() {
		super("TraceHelperStart");
	}

	abstract public void process(WrContext p, HookArgs a);

}
