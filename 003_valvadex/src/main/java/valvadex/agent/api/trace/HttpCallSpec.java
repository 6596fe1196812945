package valvadex.agent.api.trace;

/**
 * An outgoing call described by the caller itself (a client library without a hook of its own);
 * stepId is the caller step id sent in the multi-trace header.
 */
public class HttpCallSpec {
	public String host;
	public int port;
	public String url;
	public String driver;
	public String parameter;
	/**
	 * Neither constructor sets driver, parameter or stepId, so they stay null or 0 until assigned.
	 */
	public long stepId;

	public HttpCallSpec() {
	}

	public HttpCallSpec(String host, int port, String url) {
		this.host = host;
		this.port = port;
		this.url = url;
	}
}
