/*
 * Builds an HttpCtx by casting the given objects to servlet request and response types and
 * wrapping each; any failure, such as a wrong type, returns null.
 */
package valvadex.xtra.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

public class HttpTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		try{
			HttpCtx ctx = new HttpCtx();
			ctx.request = new RequestWrap((HttpServletRequest)req);
			ctx.response = new ResponseWrap((HttpServletResponse)res);
			return ctx;
		}catch(Throwable e){
			return null;
		}		
	}
}
