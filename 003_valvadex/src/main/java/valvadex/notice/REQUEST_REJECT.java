package valvadex.notice;

/**
 * Marks a request that the throttle rejected; it is passed as the end-of-transaction throwable and
 * recognised by identity.
 */
public class REQUEST_REJECT extends Error {
	/**
	 * Not writable and without a stack trace, so creating one per rejected request stays cheap.
	 */
	public REQUEST_REJECT(String message) {
		super(message, null, false, false);
	}
}
