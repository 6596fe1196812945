package valvadex.lang;

/**
 * Abandons the transformation of a class quietly: the transformer catches it, logs nothing and
 * leaves the class as it was.
 */
public class STOP extends RuntimeException {
	public STOP() {
		// No message, cause, suppression or stack trace, so throwing it costs little.
		super(null, null, false, false);
	}
}
