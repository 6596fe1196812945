/*
 * Exposes an HttpServletRequest through the agent's Request interface by passing each call to the
 * wrapped request, so agent code reads headers, parameters and attributes without using the
 * servlet API directly.
 */
package valvadex.xtra.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import valvadex.agent.api.trace.Request;

public class RequestWrap implements Request {
	HttpServletRequest req;
	public RequestWrap(HttpServletRequest req){
		this.req=req;
	}
	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}
	public Enumeration getParameterNames() {
		return req.getParameterNames();
	}
	public String getHeader(String key) {
		return req.getHeader(key);
	}
	public String getParameter(String key) {
		return req.getParameter(key);
	}
	public String getRequestURI() {
		return req.getRequestURI();
	}
	public StringBuffer getRequestURL() {
		return req.getRequestURL();
	}
	public String getMethod() {
		return req.getMethod();
	}
	public String getQueryString() {
		return req.getQueryString();
	}
	public String getContentType() {
		return req.getContentType();
	}
	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}
	/**
	 * An unsupported encoding name is ignored, so the request keeps its previous encoding and the
	 * caller sees no error.
	 */
	public void setCharacterEncoding(String enc) {
		try {
			req.setCharacterEncoding(enc);
		} catch (UnsupportedEncodingException e) {
		}
	}
	/**
	 * Always true, since attribute calls go straight to the servlet request.
	 */
	public boolean isSupportAttr() {
		return true;
	}
	public Object getAttribute(String key) {
		return req.getAttribute(key);
	}
	public void setAttribute(String key, Object value) {
		req.setAttribute(key, value);
	}
}
