/*
 * Builds a NODE that describes this process's TCP endpoints and identity. process runs netstat as
 * an external command and passes the text to parse. parse feeds each line that starts with "tcp"
 * into the node, either as a listening address or as an outer connection. process then stamps the
 * node with type, server type, time, IP, PID and process name. When the output is empty or parsing
 * throws, a fresh NODE still gets those attributes.
 */
package valvadex.agent.topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.lang.topology.NODE;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class StatusDetector {

	public NODE process() {
		String stat = netstat();
		NODE node;
		// If parsing throws, the trace is printed and a new NODE replaces any partial result, so
		// the attributes below are added on every path.
		if (StringUtil.isEmpty(stat)==false) {
			try {
				node = parse(stat);
			} catch (Exception e) {
				node = new NODE();
				e.printStackTrace();
			}
		} else {
			node = new NODE();
		}
		node.attr.put("type", "java");
		String was = JavaTypeEnum.values.get(ProcessTypeDetector.findType());
		node.attr.put("was", was);
		node.attr.put("time", DateUtil.now());
		// The agent's IP is held as an int by SecurityMaster and converted to text here.
		int ip = SecurityMaster.getInstance().IP;
		node.attr.put("ip", IPUtil.toString(ip));
		node.attr.put("pid", SysJMX.getProcessPID());
		node.attr.put("pname", SysJMX.getProcessName());
		return node;
	}

	protected static String netstat() {
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		try {
			// Linux-style flags are the default, macOS needs "-p tcp" to limit output to TCP, and
			// on Windows no command runs and an empty string is returned.
			String cmd = "netstat -an -t";
			if (SystemUtil.IS_MAC) {
				cmd = "netstat -an -p tcp";
			} else if (SystemUtil.IS_WINDOWS) {
				return "";
			}
			Process process = Runtime.getRuntime().exec(cmd);
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();

			// Only standard output is read; any Throwable prints its trace and yields null, and
			// the finally block closes all three process streams either way.
			byte[] isBytes = FileUtil.readAll(is);
			return new String(isBytes);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		} finally {
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
		}
	}

	protected NODE parse(String netstat) throws IOException {
		NODE node = new NODE();
		StringSet localIPs = localIps();
		BufferedReader r = new BufferedReader(new StringReader(netstat));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			if (line.startsWith("tcp")) {
				parse(node, line, localIPs);
			}
		}
		return node;
	}

	private void parse(NODE n, String line, StringSet localIPs) {
		String[] tokens = StringUtil.tokenizer(line, "\t\n ");
		if (!line.startsWith("tcp"))
			return;
		// Tokens are split on tabs, newlines and spaces: index 3 is used as the local address, 4
		// as the foreign address and 5 as the state. A LISTEN row records the local address
		// against the local IPs; any other row records a local/foreign pair.
		if ("LISTEN".equals(tokens[5]))
			n.addListen(localIPs, tokens[3]);
		else
			n.addOuter(tokens[3], tokens[4]);
	}

	/**
	 * Collects the non-loopback IPv4 addresses of every interface; a failure during enumeration is
	 * swallowed and whatever was gathered so far is returned.
	 */
	private static StringSet localIps() {
		StringSet ipSet = new StringSet();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			InetAddress inetAddress;
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						ipSet.put(inetAddress.getHostAddress());
					}
				}
			}
		} catch (Throwable e) {
		}
		return ipSet;
	}

	public static void main(String[] args) {
		System.out.println(new StatusDetector().process());
	}

}
