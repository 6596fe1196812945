package valvadex.agent.plugin;

/**
 * An outgoing HTTP call as it ends: the status (0 when unknown), the elapsed milliseconds, what the
 * hooked method returned (null through the API) and what it threw (null when nothing).
 */
public class WrHttpCResponse {
	/**
	 * 0 when the status is unknown.
	 */
	private final int status;
	private final int elapsed;
	private final Object returnValue;
	/**
	 * Null when the call returned normally.
	 */
	private final Throwable error;

	public WrHttpCResponse(int status, int elapsed, Object returnValue, Throwable error) {
		this.status = status;
		this.elapsed = elapsed;
		this.returnValue = returnValue;
		this.error = error;
	}

	public int getStatus() {
		return status;
	}

	public int getElapsed() {
		return elapsed;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public Throwable getError() {
		return error;
	}
}
