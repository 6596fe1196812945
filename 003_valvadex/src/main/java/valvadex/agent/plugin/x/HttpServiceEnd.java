/*
 * Base for plugins called when an HTTP service ends, given the trace context and the request and
 * response wrappers.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;

public abstract class HttpServiceEnd extends AbstractPlugin {
	public HttpServiceEnd() {
		super("HttpServiceEnd");
	}

	abstract public void process(WrContext wctx, WrRequest req, WrResponse res);
}
