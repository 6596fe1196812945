package valvadex.xtra.httpc;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import valvadex.agent.proxy.IHttpClient;

/**
 * Apache HttpClient 4 as the agent's hook sees it: the request is an HttpRequest (usually an
 * HttpUriRequest), the target an HttpHost that may be absent, the response an HttpResponse.
 * getHost and getPort take either the target or the request; a port left to the scheme is given
 * as 80 or 443.
 */
public class HttpClient4 implements IHttpClient {

	/**
	 * The argument may be the HttpHost target or the request itself. The result is null when
	 * neither a host nor a parsable URI is found.
	 */
	public String getHost(Object request) {
		if (request instanceof HttpHost) {
			return ((HttpHost) request).getHostName();
		}
		URI uri = uri(request);
		return uri == null ? null : uri.getHost();
	}

	public int getPort(Object request) {
		if (request instanceof HttpHost) {
			HttpHost host = (HttpHost) request;
			return port(host.getPort(), host.getSchemeName());
		}
		URI uri = uri(request);
		return uri == null || uri.getHost() == null ? 0 : port(uri.getPort(), uri.getScheme());
	}

	/**
	 * Replaces a header of the same name, so a request sent again carries one value.
	 */
	public void addHeader(Object request, String k, String v) {
		if (request instanceof HttpRequest) {
			((HttpRequest) request).setHeader(k, v);
		}
	}

	/**
	 * The path of the request, without its query.
	 */
	public String getURI(Object request) {
		URI uri = uri(request);
		if (uri == null) {
			return null;
		}
		String path = uri.getRawPath();
		return path == null || path.length() == 0 ? "/" : path;
	}

	public String getHeader(Object response, String k) {
		if (response instanceof HttpResponse) {
			Header h = ((HttpResponse) response).getFirstHeader(k);
			return h == null ? null : h.getValue();
		}
		return null;
	}

	public int getStatus(Object response) {
		if (response instanceof HttpResponse && ((HttpResponse) response).getStatusLine() != null) {
			return ((HttpResponse) response).getStatusLine().getStatusCode();
		}
		return 0;
	}

	public String getStatusReason(Object response) {
		if (response instanceof HttpResponse && ((HttpResponse) response).getStatusLine() != null) {
			return ((HttpResponse) response).getStatusLine().getReasonPhrase();
		}
		return null;
	}

	private static URI uri(Object request) {
		try {
			if (request instanceof HttpUriRequest) {
				return ((HttpUriRequest) request).getURI();
			}
			if (request instanceof HttpRequest) {
				// A request line may hold an absolute URI or just a path. A malformed one makes
				// URI.create throw, and that is caught below as a null URI.
				return URI.create(((HttpRequest) request).getRequestLine().getUri());
			}
		} catch (RuntimeException e) {
		}
		return null;
	}

	private static int port(int port, String scheme) {
		// HttpHost and URI both report -1 when no port was given.
		if (port > 0) {
			return port;
		}
		return "https".equalsIgnoreCase(scheme) ? 443 : 80;
	}
}
