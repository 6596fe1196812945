package valvadex.agent.plugin;

/**
 * An outgoing HTTP call as it starts. getClient() is the hooked client object (an
 * HttpURLConnection, an HttpClient...), null for a call traced through the API.
 */
public class WrHttpCRequest {
	private final String host;
	private final int port;
	private final String url;
	/**
	 * The raw hooked object; a plugin must check its type before casting.
	 */
	private final Object client;

	public WrHttpCRequest(String host, int port, String url, Object client) {
		this.host = host;
		this.port = port;
		this.url = url;
		this.client = client;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUrl() {
		return url;
	}

	public Object getClient() {
		return client;
	}
}
