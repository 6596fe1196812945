package valvadex.lang;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void everyKeyIsRefused() {
		try {
			License.getKey("not-a-key");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("not accepted"));
		}
	}
}
