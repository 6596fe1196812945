package valvadex.agent.control;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLog;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

/**
 * Heap dumps of this JVM into ConfLog.heapdump_root (control command 38). The HotSpot diagnostic
 * MBean is called by name, so a JVM without it only fails the command.
 */
public class AgentHeapDump {

	/**
	 * The HotSpot diagnostic MBean is invoked through the MBean server by name, so no
	 * com.sun.management type has to be present to load this class.
	 */
	private static final String HOTSPOT_DIAGNOSTIC = "com.sun.management:type=HotSpotDiagnostic";
	private static final String EXT = ".hprof";

	/**
	 * Writes heapdump_{pid}_{yyyyMMdd_HHmmss}.hprof, of the reachable objects only when the request
	 * says "live" (which forces a full GC first). Puts the file's name and size in p; returns the
	 * error text, or null when the dump was written.
	 */
	public static synchronized String callHeapDump(ParamPack p) {
		// The method is synchronized so that two requests never dump at once, and the exists check
		// below sees any file an earlier request wrote.
		File dir = new File(ConfLog.heapdump_root);
		// isDirectory is checked first because mkdirs also returns false for a directory that
		// already exists.
		if (dir.isDirectory() == false && dir.mkdirs() == false) {
			return "cannot create " + dir.getAbsolutePath();
		}
		String stamp = DateUtil.helper.datetime(System.currentTimeMillis()).replace(' ', '_').replace(":", "");
		File file = new File(dir, "heapdump_" + SysJMX.getProcessPID() + "_" + stamp + EXT);
		// Two requests within the same second get the same name, and the later one fails here
		// instead of writing over the first.
		if (file.exists()) {
			return "already exists " + file.getName();
		}
		boolean live = p.getBoolean("live");
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// The signature must name the primitive "boolean", not java.lang.Boolean, or the
			// operation is not found.
			server.invoke(new ObjectName(HOTSPOT_DIAGNOSTIC), "dumpHeap", new Object[] { file.getAbsolutePath(), live },
					new String[] { String.class.getName(), boolean.class.getName() });
		} catch (Throwable t) {
			Logger.println("A223", 10, "heap dump " + file.getAbsolutePath(), t);
			return "heap dump failed: " + t;
		}
		Logger.println("A224", "heap dump " + file.getAbsolutePath() + " " + file.length() + " bytes");
		p.put("file", file.getName());
		p.put("size", file.length());
		return null;
	}

	/**
	 * The dump files in ConfLog.heapdump_root: name and size in bytes.
	 */
	public static MapValue listHeapDump() {
		MapValue out = new MapValue();
		// listFiles gives null when the root is missing or unreadable, and the map is then empty.
		File[] files = new File(ConfLog.heapdump_root).listFiles();
		if (files == null) {
			return out;
		}
		for (int i = 0; i < files.length; i++) {
			// Only regular .hprof files are listed, so other files in the same root are left out.
			if (files[i].isFile() && files[i].getName().endsWith(EXT)) {
				out.put(files[i].getName(), files[i].length());
			}
		}
		return out;
	}
}
