/*
 * Base for plugins called when an HTTP service starts, given the trace context and the request and
 * response wrappers.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;

public abstract class HttpServiceStart extends AbstractPlugin {

	public HttpServiceStart() {
		super("HttpServiceStart");
	}

	abstract public void process(WrContext wctx, WrRequest req, WrResponse res);

}
