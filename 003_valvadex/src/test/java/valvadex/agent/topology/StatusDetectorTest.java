/*
 * Feeds StatusDetector.parse a small netstat-style listing and checks the two resulting sets. The
 * LISTEN line is expected to become a listen address, and the ESTABLISHED line a "local > foreign"
 * entry. The header lines and the udp line, which has no state column, end up in neither set.
 */
package valvadex.agent.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.lang.topology.NODE;

public class StatusDetectorTest {

	@Test
	public void parseSplitsListeningSocketsFromConnections() throws Exception {
		String netstat = "Active Internet connections (servers and established)\n"
				+ "Proto Recv-Q Send-Q Local Address           Foreign Address         State\n"
				+ "tcp        0      0 127.0.0.1:18080         0.0.0.0:*               LISTEN\n"
				+ "tcp        0      0 127.0.0.1:47626         127.0.0.1:18080         ESTABLISHED\n"
				+ "udp        0      0 0.0.0.0:68              0.0.0.0:*\n";
		NODE node = new StatusDetector().parse(netstat);
		assertEquals(1, node.listen.size());
		assertTrue(node.listen.contains("127.0.0.1:18080"));
		assertEquals(1, node.outer.size());
		assertTrue(node.outer.contains("127.0.0.1:47626 > 127.0.0.1:18080"));
	}
}
