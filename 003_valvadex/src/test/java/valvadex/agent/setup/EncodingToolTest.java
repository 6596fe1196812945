/*
 * Saves the UTF-8 bytes of "café" and runs EncodingTool to decode them as ISO-8859-1, encode them
 * back to ISO-8859-1 and decode them as UTF-8. It then checks both the garbled text and the
 * recovered text in the tool's output.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.util.FileUtil;

public class EncodingToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTripThroughLatin1RecoversUtf8Text() throws Exception {
		File f = tmp.newFile("data.txt");
		FileUtil.save(f, "café".getBytes("UTF-8"));
		String out = ClassSuperFinderTest.run(EncodingTool.class, "-f", f.getPath(), "-enc1", "ISO-8859-1", "-enc2",
				"ISO-8859-1", "-enc3", "UTF-8");
		// read as Latin-1 the two UTF-8 bytes of é show as two characters
		assertTrue(out, out.contains("Result(ISO-8859-1): \u001B[0mcaf\u00C3\u00A9"));
		assertTrue(out, out.contains("->String(UTF-8)): \u001B[0mcafé"));
	}
}
