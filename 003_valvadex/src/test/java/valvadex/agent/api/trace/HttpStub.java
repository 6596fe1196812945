/*
 * Test doubles for the tracer's Request and Response interfaces. Req keeps headers and attributes
 * in maps that tests fill or replace directly, and gives fixed answers for the rest: a GET with no
 * query, parameters or content type. Res returns the status it was built with and records the last
 * text it was asked to send and the last new client cookie id, sending nothing.
 */
package valvadex.agent.api.trace;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A minimal request and response for the tracer, as 004_http's wrappers present a servlet pair.
 */
public class HttpStub {

	public static class Req implements Request {
		String uri;
		/**
		 * Package-visible so tests can put a Cookie header in it or swap in another map, as the
		 * server handler in OutgoingCallTest does.
		 */
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, Object> attrs = new HashMap<String, Object>();

		public Req(String uri) {
			this.uri = uri;
		}

		public Enumeration getHeaderNames() {
			return Collections.enumeration(headers.keySet());
		}

		public Enumeration getParameterNames() {
			return Collections.emptyEnumeration();
		}

		public String getHeader(String name) {
			return headers.get(name);
		}

		public String getParameter(String name) {
			return null;
		}

		public String getRequestURI() {
			return uri;
		}

		public StringBuffer getRequestURL() {
			// Host and port are fixed; only the path changes with the constructor argument.
			return new StringBuffer("http://localhost:8080").append(uri);
		}

		public String getMethod() {
			return "GET";
		}

		public String getQueryString() {
			return null;
		}

		public String getContentType() {
			return null;
		}

		public String getRemoteAddr() {
			return "10.1.2.3";
		}

		public void setCharacterEncoding(String enc) {
		}

		/**
		 * Returning true says the attribute calls work; they are backed by the attrs map.
		 */
		public boolean isSupportAttr() {
			return true;
		}

		public Object getAttribute(String key) {
			return attrs.get(key);
		}

		public void setAttribute(String key, Object o) {
			attrs.put(key, o);
		}
	}

	public static class Res implements Response {
		int status;
		/**
		 * Stays 0 until setNewClientCookie runs, so tests can check whether a cookie was issued.
		 */
		long newCookie;
		/**
		 * Shared by all three send methods, so it holds only the last text sent by any of them.
		 */
		String sent;

		public Res(int status) {
			this.status = status;
		}

		public String getHeader(String key) {
			return null;
		}

		public int getStatus() {
			return status;
		}

		public boolean setNewClientCookie(long id) {
			newCookie = id;
			return true;
		}

		public boolean sendRedirect(String location) {
			sent = location;
			return true;
		}

		public boolean sendMessage(String string) {
			sent = string;
			return true;
		}

		public boolean sendHtml(String txt) {
			sent = txt;
			return true;
		}
	}
}
