/*
 * Base for plugins called when an outgoing HTTP call ends, given the trace context and the call's
 * response wrapper.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCResponse;

public abstract class HttpCallEnd extends AbstractPlugin {
	public HttpCallEnd() {
		super("HttpCallEnd");
	}

	abstract public void process(WrContext wctx, WrHttpCResponse rep);
}
