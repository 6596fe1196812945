/*
 * Base for plugins called when an outgoing HTTP call starts, given the trace context and the
 * call's request wrapper.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCRequest;

public abstract class HttpCallStart extends AbstractPlugin {
	public HttpCallStart() {
		super("HttpCallStart");
	}

	abstract public void process(WrContext wctx, WrHttpCRequest req);
}
