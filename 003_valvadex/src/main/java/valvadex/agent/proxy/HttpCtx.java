/*
 * Plain mutable holder pairing one trace Request with its Response.
 */
package valvadex.agent.proxy;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;

public class HttpCtx {
	public Request request;
	public Response response;
}
