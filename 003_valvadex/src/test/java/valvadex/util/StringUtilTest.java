/*
 * Pins the string helpers. tokenizer splits at any of the delimiter characters and drops empty
 * tokens, while split keeps them. divKeyValue splits at the first separator only, cutOut drops the
 * part after the last one, and the trim helpers accept null.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void tokenizerSplitsAtAnyDelimiterCollapsingRuns() {
		assertArrayEquals(new String[] { "tcp", "0", "127.0.0.1:80", "LISTEN" },
				StringUtil.tokenizer("tcp \t 0   127.0.0.1:80\tLISTEN\n", "\t\n "));
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.tokenizer("/a,,/b/,c", "/,"));
		// tokens are not trimmed
		assertArrayEquals(new String[] { " js", " css " }, StringUtil.tokenizer(" js, css ", ","));
		// Input made only of delimiters, or null input, gives an empty array.
		assertArrayEquals(new String[0], StringUtil.tokenizer(",,,", ","));
		assertArrayEquals(new String[0], StringUtil.tokenizer(null, ","));
	}

	@Test
	public void splitKeepsEmptiesWhileDivAndCutUseFirstAndLastSeparator() {
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.split("a,,b", ','));
		assertArrayEquals(new String[] { "java.io.IOException", "*/api:*" },
				StringUtil.divKeyValue("java.io.IOException:*/api:*", ":"));
		// Text with no separator gives a one-element array.
		assertEquals(1, StringUtil.divKeyValue("novalue", ":").length);
		assertEquals("a.b.C", StringUtil.cutOut("a.b.C.m", "."));
		// Text without the separator is returned whole.
		assertEquals("jdbc:h2:mem", StringUtil.cutOut("jdbc:h2:mem", "?"));
		assertNull(StringUtil.trim(null));
		assertEquals("", StringUtil.trimToEmpty(null));
	}
}
