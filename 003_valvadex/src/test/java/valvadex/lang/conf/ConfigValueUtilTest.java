/*
 * Checks how ConfigValueUtil fills ${name} references in loaded properties, and how it turns a
 * JSON agent option string into system properties. The three test properties are cleared after
 * each test because system properties outlive it.
 */
package valvadex.lang.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ConfigValueUtilTest {

	@After
	public void clear() {
		System.clearProperty("valvadex.test.host");
		System.clearProperty("valvadex.test.opt");
		System.clearProperty("valvadex.test.wait");
	}

	@Test
	public void fileKeysComeFirstThenLiveSystemProperties() {
		System.setProperty("valvadex.test.host", "10.1.2.3");
		Properties file = new Properties();
		file.setProperty("valvadex.test.host", "127.0.0.1");
		file.setProperty("log_root", "${valvadex.test.opt}/logs");
		file.setProperty("plain", "p");
		file.setProperty("by_key", "${plain}-${valvadex.test.host}");
		file.setProperty("unknown", "${valvadex.test.none}/a");
		System.setProperty("valvadex.test.opt", "/opt");

		// A key in the file wins over a system property of the same name. A ${...} reference is
		// filled from another file key or from a system property. A name found in neither place is
		// left as written.
		Properties p = ConfigValueUtil.replaceSysProp(file);
		// set after the load, as AgentBoot sets valvadex.name
		System.setProperty("valvadex.test.wait", "late");

		assertEquals("127.0.0.1", p.getProperty("valvadex.test.host"));
		assertEquals("/opt/logs", p.getProperty("log_root"));
		assertEquals("p-127.0.0.1", p.getProperty("by_key"));
		assertEquals("${valvadex.test.none}/a", p.getProperty("unknown"));
		// A key absent from the file still reads a system property that was set after
		// replaceSysProp returned.
		assertEquals("late", p.getProperty("valvadex.test.wait"));
	}

	@Test
	public void agentOptionsBecomeSystemProperties() {
		// The number value 0 is stored as the text "0".
		ConfigValueUtil.jsonToSystemProperties("{\"valvadex.test.opt\":\"a\", \"valvadex.test.wait\":0}");
		assertEquals("a", System.getProperty("valvadex.test.opt"));
		assertEquals("0", System.getProperty("valvadex.test.wait"));

		System.clearProperty("valvadex.test.opt");
		// Text that is not a JSON object sets no property.
		ConfigValueUtil.jsonToSystemProperties("valvadex.test.opt=a");
		assertNull(System.getProperty("valvadex.test.opt"));
	}
}
