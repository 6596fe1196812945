/*
 * Fills an OidUtil with an IP, port, pid, host, type, command and one extra attribute, then checks
 * how mkOname replaces {key} placeholders in a pattern.
 */
package valvadex.agent.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OidUtilTest {

	@Test
	public void patternKeysAreFilledIn() {
		OidUtil ou = new OidUtil();
		ou.setIp("10.20.30.40");
		ou.setPort(8080);
		ou.setPid(1234);
		ou.setHostName("web01");
		ou.setType("TOMCAT");
		ou.setCmd("/opt/app/shop.jar --port 8080");
		ou.setAttr("okind", "api");

		// ip2 and ip3 give the third and fourth octets, 30 and 40; cmd1 gives "shop" from the jar
		// path; an unknown key is left in braces.
		assertEquals("TOMCAT-30-40-8080-1234-web01-shop-api-{nokey}",
				ou.mkOname("{type}-{ip2}-{ip3}-{port}-{pid}-{host}-{cmd1}-{okind}-{nokey}"));

		ou.setCmd("org.acme.Main a b");
		ou.setAttr("okind", null);
		// For a class-name command, cmd1 gives the last dotted part, "Main"; the attribute set to
		// null becomes an empty string.
		assertEquals("Main-10.20.30.40-", ou.mkOname("{cmd1}-{ip}-{okind}"));
	}
}
