package valvadex.lang;

/**
 * STAND-IN: this class accepts no access key.
 * <p>
 * The access key carries the project code and the secret of the session cipher, in a format that
 * is the maker's and cannot be known. {@link #getKey(String)} therefore refuses every key, and the
 * agent runs as it does without one: project code 0 and no session cipher.
 */
public class License {
	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	/**
	 * Every text, null included, throws, so callers must catch this and go on without a key.
	 */
	public static Key getKey(String text) {
		throw new IllegalArgumentException("access key not accepted: this build accepts no access key");
	}
}
