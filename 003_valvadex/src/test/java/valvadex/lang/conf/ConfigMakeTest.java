/*
 * Checks that ConfigMake edits a properties file in place. addProfile adds a value to a key's
 * comma list, or adds a new key at the end. reset replaces or removes entries and leaves comments
 * and other lines as they were. Files are written and read as ISO-8859-1, so each byte is one char
 * in the text compared.
 */
package valvadex.lang.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigMakeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addProfileAppendsToTheListAndKeepsOtherLines() throws Exception {
		File f = tmp.newFile("valvadex.conf");
		write(f, "# agent\nvalvadex.server.host=127.0.0.1\nhook_method_patterns = a.B.c\n\n# end\n");

		assertTrue(ConfigMake.addProfile(f, "hook_method_patterns", "x.Y.z"));
		// The spaces around = are dropped when the line is rewritten, as the expected text shows.
		assertEquals("# agent\nvalvadex.server.host=127.0.0.1\nhook_method_patterns=a.B.c,x.Y.z\n\n# end\n", read(f));

		// A value already in the list is not added again, and the call reports false.
		assertFalse(ConfigMake.addProfile(f, "hook_method_patterns", "x.Y.z"));

		assertTrue(ConfigMake.addProfile(f, "hook_service_patterns", "s.T.u"));
		assertTrue(read(f).endsWith("# end\nhook_service_patterns=s.T.u\n"));
	}

	@Test
	public void resetReplacesMultiLineEntriesAndRemovesKeys() throws Exception {
		File f = tmp.newFile("valvadex.conf");
		write(f, "a=1\nlist=x,\\\n  y\n# keep\nb=2\nlist=z\n");

		// Three changes happen here. The entry continued over two lines, list=x,\ then y, is
		// replaced as one entry with new. The later duplicate list=z is removed. The key c is new,
		// so it goes at the end, and b is removed.
		ConfigMake.reset(f, Arrays.asList("list", "c"), Arrays.asList("new", "C:\\tmp"), Collections.singletonList("b"));

		// The backslash in C:\tmp is doubled on disk, and load reads it back as one backslash.
		assertEquals("a=1\nlist=new\n# keep\nc=C:\\\\tmp\n", read(f));
		assertEquals("C:\\tmp", ConfigMake.load(f).getText("c"));
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}
}
