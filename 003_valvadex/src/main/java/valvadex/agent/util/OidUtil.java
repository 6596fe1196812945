package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/**
 * Expands an agent name pattern such as "{type}-{ip2}-{ip3}-{pid}". Keys: {type}, {ip} (whole
 * address), {ip0} to {ip3} (its octets from the left), {port}, {pid}, {host}, {cmd1} (the main
 * class's simple name or the jar's name without ".jar"), and every key given to setAttr, e.g.
 * {okind}. An unknown key stays in the name as written.
 */
public class OidUtil {

	private Map<String, String> values = new HashMap<String, String>();

	public void setIp(String ip) {
		values.put("ip", ip);
		// Missing octets become "0": "10.1" gives {ip2} and {ip3} as "0". A null ip sets all four
		// to "0" and {ip} to empty.
		String[] octets = ip == null ? new String[0] : ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			values.put("ip" + i, i < octets.length ? octets[i] : "0");
		}
	}

	public void setPort(int port) {
		values.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		values.put("pid", Integer.toString(pid));
	}

	public void setHostName(String host) {
		values.put("host", host);
	}

	public void setType(String type) {
		values.put("type", type);
	}

	public void setCmd(String cmd) {
		values.put("cmd1", firstCommand(cmd));
	}

	public void setAttr(String key, String value) {
		values.put(key, value);
	}

	public String mkOname(String pattern) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < pattern.length()) {
			int open = pattern.indexOf('{', pos);
			// The key runs to the first '}' after '{'. A '{' with no later '}' ends expansion, and
			// the rest is copied as written.
			int close = open < 0 ? -1 : pattern.indexOf('}', open);
			if (close < 0) {
				sb.append(pattern, pos, pattern.length());
				break;
			}
			sb.append(pattern, pos, open);
			String key = pattern.substring(open + 1, close);
			// containsKey rather than get, so a key set to null expands to "" while a key never
			// set stays as "{key}".
			if (values.containsKey(key)) {
				String v = values.get(key);
				sb.append(v == null ? "" : v);
			} else {
				sb.append(pattern, open, close + 1);
			}
			pos = close + 1;
		}
		return sb.toString();
	}

	public static int mkOid(String oname) {
		// The oid is only a hash of the expanded name, so agents with the same name get the same
		// oid.
		return HashUtil.hash(oname);
	}

	// "org.acme.Main arg" gives "Main", "/opt/app/shop.jar --x" gives "shop".
	private static String firstCommand(String cmd) {
		if (cmd == null)
			return "";
		cmd = cmd.trim();
		int x = cmd.indexOf(' ');
		if (x >= 0)
			cmd = cmd.substring(0, x);
		cmd = cmd.substring(Math.max(cmd.lastIndexOf('/'), cmd.lastIndexOf('\\')) + 1);
		if (cmd.endsWith(".jar"))
			return cmd.substring(0, cmd.length() - 4);
		// A word without a dot is returned whole, e.g. "Main arg" gives "Main"; a blank cmd gives
		// "".
		return cmd.substring(cmd.lastIndexOf('.') + 1);
	}
}
