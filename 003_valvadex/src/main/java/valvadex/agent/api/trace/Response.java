package valvadex.agent.api.trace;

/**
 * Describes the response operations the tracer uses: reading a header and the status, and writing
 * a cookie, redirect, message or HTML.
 */
public interface Response {

	String getHeader(String key);

	int getStatus();

	public boolean setNewClientCookie(long txid);

	boolean sendRedirect(String location);

	boolean sendMessage(String string);


	boolean sendHtml(String txt);

}
