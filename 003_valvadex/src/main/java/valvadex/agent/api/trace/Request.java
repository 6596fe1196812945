/*
 * Describes the HTTP request operations the tracer uses: reading headers, parameters, URI, URL,
 * method, query, content type and client address, setting the encoding, and getting or setting
 * attributes.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {

	public Enumeration getHeaderNames();

	public Enumeration getParameterNames();

	public String getHeader(String name);

	public String getParameter(String name);

	public String getRequestURI();

	public StringBuffer getRequestURL();

	public String getMethod();


	public String getQueryString();

	public String getContentType();
	public String getRemoteAddr();
	public void setCharacterEncoding(String enc);
	
	boolean isSupportAttr();

	public Object getAttribute(String key);

	public void setAttribute(String key, Object o);

}
