package valvadex.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Hashes travel to the collector beside their texts, so they must not depend on the JVM.
 */
public class HashUtilTest {

	@Test
	public void hashesAreFixedFunctionsOfTheUtf8Bytes() {
		// FNV-1a reference values
		assertEquals(0x811c9dc5, HashUtil.hash(""));
		assertEquals(0xe40c292c, HashUtil.hash("a"));
		assertEquals(0xbf9cf968, HashUtil.hash("foobar"));
		assertEquals(0x85944171f73967e8L, HashUtil.hash64("foobar"));
		String s = "/주문/list";
		// hash(String) must equal the hash of the UTF-8 bytes, so non-ASCII text hashes the same
		// whatever the default charset.
		assertEquals(HashUtil.hash(s.getBytes(StandardCharsets.UTF_8)), HashUtil.hash(s));
	}
}
