package valvadex.agent.boot;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.SystemUtil;

/**
 * Finds the port the server in this JVM serves on: Tomcat's HTTP connector MBean, else the lowest
 * TCP port this process listens on (Linux /proc). 0 means not found yet, so the caller tries again;
 * a negative value means it cannot be found on this system.
 */
public class ServicePortFinder {

	public static int search(int javaType) {
		try {
			if (javaType == JavaTypeEnum.TOMCAT) {
				int port = tomcatPort();
				// A result of 0 from Tomcat falls through to the /proc search.
				if (port > 0)
					return port;
			}
			// Without /proc the port cannot be found, hence -1 rather than 0.
			return SystemUtil.IS_LINUX ? listenPort() : -1;
		} catch (Throwable t) {
			Logger.println("A184", 10, t);
			return -1;
		}
	}

	private static int tomcatPort() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		int found = 0;
		for (ObjectName name : server.queryNames(new ObjectName("Catalina:type=Connector,*"), null)) {
			String protocol = String.valueOf(server.getAttribute(name, "protocol"));
			// AJP connectors are skipped because they do not serve HTTP.
			if (protocol.indexOf("AJP") >= 0)
				continue;
			int port = CastUtil.cint(String.valueOf(server.getAttribute(name, "port")));
			// The lowest HTTP port wins, so connectors on 8080 and 8443 give 8080.
			if (port > 0 && (found == 0 || port < found))
				found = port;
		}
		return found;
	}

	/** The lowest port among the listening sockets whose inodes are open in /proc/self/fd. */
	private static int listenPort() throws Exception {
		Set<String> inodes = new HashSet<String>();
		File[] fds = new File("/proc/self/fd").listFiles();
		// null when /proc is absent or unreadable, which means the port cannot be found.
		if (fds == null)
			return -1;
		for (File fd : fds) {
			try {
				String link = Files.readSymbolicLink(fd.toPath()).toString();
				if (link.startsWith("socket:[")) {
					// "socket:[12345]" gives the inode "12345".
					inodes.add(link.substring(link.indexOf('[') + 1, link.indexOf(']')));
				}
			} catch (IOException e) {
				// closed while listing
			}
		}
		int found = 0;
		// Both tables are scanned because a server may listen on IPv4, IPv6 or both.
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			String text = FileUtil.load(new File(table), "UTF-8");
			if (text == null)
				continue;
			for (String line : text.split("\n")) {
				String[] col = line.trim().split("\\s+");
				// sl local_address rem_address st ... inode; st 0A is LISTEN
				if (col.length < 10 || "0A".equals(col[3]) == false || inodes.contains(col[9]) == false)
					continue;
				// The port is hex after the colon: "00000000:1F90" gives 8080.
				int port = Integer.parseInt(col[1].substring(col[1].indexOf(':') + 1), 16);
				if (found == 0 || port < found)
					found = port;
			}
		}
		// 0 while nothing listens yet, so the caller will try again.
		return found;
	}
}
