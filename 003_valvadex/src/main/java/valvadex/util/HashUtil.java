package valvadex.util;

import java.nio.charset.StandardCharsets;

/**
 * FNV-1a hashes over the UTF-8 bytes of a text, so the same text gives the same hash in every
 * JVM and on the collector. hash(String) equals hash(byte[]) of the text's UTF-8 bytes.
 */
public class HashUtil {
	private static final int FNV32_BASIS = 0x811c9dc5;
	private static final int FNV32_PRIME = 0x01000193;
	private static final long FNV64_BASIS = 0xcbf29ce484222325L;
	private static final long FNV64_PRIME = 0x100000001b3L;

	public static int hash(byte[] b) {
		int h = FNV32_BASIS;
		for (int i = 0; i < b.length; i++) {
			// The byte is masked to 0-255 so a negative byte does not flip the upper bits.
			h = (h ^ (b[i] & 0xff)) * FNV32_PRIME;
		}
		return h;
	}

	public static int hash(String s) {
		// Same bytes as hash(byte[]) over the UTF-8 encoding, so both give the same value.
		return hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static long hash64(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		long h = FNV64_BASIS;
		for (int i = 0; i < b.length; i++) {
			h = (h ^ (b[i] & 0xff)) * FNV64_PRIME;
		}
		return h;
	}

	/**
	 * The access key's 64-bit hash (hash64 of the key text).
	 */
	public static long accessKeyHash64(String key) {
		return hash64(key);
	}
}
