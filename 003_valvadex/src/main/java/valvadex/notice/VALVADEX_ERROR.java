package valvadex.notice;

/**
 * The conditions the agent itself reports as errors of a transaction or a step. Each constant is
 * shared, so it carries no stack trace.
 */
public class VALVADEX_ERROR extends Error {
	/**
	 * Each constant is created once at class load and compared by identity.
	 */
	public static final VALVADEX_ERROR connection_not_close = new VALVADEX_ERROR("Connection not closed");
	public static final VALVADEX_ERROR stmt_not_close = new VALVADEX_ERROR("Statement not closed");
	public static final VALVADEX_ERROR custom_leak = new VALVADEX_ERROR("Resource not released");
	public static final VALVADEX_ERROR status_error = new VALVADEX_ERROR("HTTP status error");
	public static final VALVADEX_ERROR httpc_error = new VALVADEX_ERROR("HTTP call error");
	public static final VALVADEX_ERROR slow_httpc = new VALVADEX_ERROR("Slow HTTP call");
	public static final VALVADEX_ERROR slow_sql = new VALVADEX_ERROR("Slow SQL");
	public static final VALVADEX_ERROR too_many_records = new VALVADEX_ERROR("Too many records fetched");

	/**
	 * No suppression and no writable stack trace, so the trace from class loading is never
	 * attached to a shared instance.
	 */
	private VALVADEX_ERROR(String message) {
		super(message, null, false, false);
	}
}
