package valvadex.util;

/**
 * Standard Base64 (alphabet with '+' and '/', '=' padding); line breaks in the text are ignored.
 */
public class Base64 {
	/**
	 * The MIME decoder skips characters outside the alphabet; a null text throws.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
