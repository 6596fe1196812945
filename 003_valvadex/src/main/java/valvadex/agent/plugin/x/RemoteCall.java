/*
 * Base for plugins called on a remote call, given the trace context and the hook's arguments.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class RemoteCall extends AbstractPlugin {
	public RemoteCall() {
		super("RemoteCall");
	}

	abstract public void process(WrContext p, HookArgs args);
}
