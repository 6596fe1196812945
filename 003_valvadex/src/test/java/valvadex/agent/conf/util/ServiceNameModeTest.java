/*
 * Checks that ServiceNameMode turns mode names or digit strings into mode numbers, and that it
 * turns call arguments into name text.
 */
package valvadex.agent.conf.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServiceNameModeTest {

	@Test
	public void modeNamesAndNumbers() {
		assertEquals(1, ServiceNameMode.getMode("class"));
		assertEquals(2, ServiceNameMode.getMode("Method"));
		assertEquals(3, ServiceNameMode.getMode("string"));
		// The padded " arg " is expected to give 4 and "Method" to give 2, so names are matched
		// after trimming and without regard to case.
		assertEquals(4, ServiceNameMode.getMode(" arg "));
		assertEquals(5, ServiceNameMode.getMode("classmethod"));
		assertEquals(4, ServiceNameMode.getMode("4"));
		assertEquals(0, ServiceNameMode.getMode("none"));
		assertEquals(0, ServiceNameMode.getMode(null));
	}

	@Test
	public void namesFromArguments() {
		Object[] args = { 7, "order", null };
		assertEquals("order", ServiceNameMode.getFirstString(args));
		assertEquals("7", ServiceNameMode.getIndex(0, args));
		assertEquals("null", ServiceNameMode.getIndex(2, args));
		// An index past the end of the array, like a null element at index 2, is expected to give
		// the text "null" rather than throw.
		assertEquals("null", ServiceNameMode.getIndex(5, args));
		assertEquals("null", ServiceNameMode.getFirstString(new Object[] { 1 }));
	}
}
