/*
 * Runs a daemon thread that periodically reports disk usage as disk_usage TagCountPacks.
 * getInstance lazily creates and starts the single thread, and startThread does so only when the
 * feature is enabled. Each pass reads either the default file stores (on Linux only /dev/ devices
 * other than loop devices, on Windows all stores) or the configured id-to-path map, then sleeps
 * for the interval. A failure for one store is logged and the loop moves on.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDiskUsage extends Thread {
	private static ThreadDiskUsage instance;

	/**
	 * Synchronized so concurrent first callers cannot create and start two threads.
	 */
	public final static synchronized ThreadDiskUsage getInstance() {
		if (instance == null) {
			instance = new ThreadDiskUsage();
			instance.setName("ValvaDexDiskUsage");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public static void startThread() {
		if (ConfDiskUsage.diskusage_enabled)
			getInstance();
	}

	/**
	 * Setting this false ends the loop after the current sleep.
	 */
	public boolean brun = true;

	public void run() {
		while (brun) {
			try {
				if (ConfDiskUsage.diskusage_enabled) {
					process();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// The sleep runs even while disabled, so the enable flag is rechecked every interval.
			ThreadUtil.sleep(ConfDiskUsage.diskusage_interval);
		}
	}

	protected void process() {
		if (ConfDiskUsage.diskusage_default_enabled) {
			if (SystemUtil.IS_WINDOWS) {
				readDefaultWindows();
			} else {
				readDefaultLinux();
			}
		} else {
			readConfigured();
		}
	}

	protected void readDefaultLinux() {
		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			if (store.name().startsWith("/dev/") == false)
				continue;
			if (store.name().startsWith("/dev/loop"))
				continue;
			// Example: "/dev/sda1" yields the id "sda1".
			String id = store.name().substring("/dev/".length());
			String path = getPath(store);
			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}
	}

	protected void readDefaultWindows() {

		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			String id = store.name();
			String path = getPath(store);
			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}
	}

	protected void exec(String id, String path, FileStore store) throws IOException {
		long total = store.getTotalSpace();
		if (total > 0) {
			// Used is total minus unallocated space, while avail is usable space, so used plus
			// avail can fall short of total.
			long used = store.getTotalSpace() - store.getUnallocatedSpace();
			long avail = store.getUsableSpace();
			TagCountPack tag = new TagCountPack();
			// Truncated to a whole second; for example 12345 ms becomes 12000.
			tag.time = (DateUtil.now() / 1000l) * 1000l;
			tag.category = "disk_usage";
			tag.putTag("id", id);
			tag.putTag("path", path);
			tag.putTag("type", store.type());
			tag.put("total", total);
			tag.put("used", used);
			tag.put("avail", avail);
			// Example: 40 used out of 200 gives a useRate of 20.0.
			tag.put("useRate", used * 100.0d / total);
			DataPackSender.send(tag);
			if (ConfDiskUsage.diskusage_debug_enabled) {
				Logger.yellow(tag.toString());
			}
		}
	}

	/**
	 * Reflected field cached across calls and resolved on the first call to getPath.
	 */
	static Field field = null;

	private static String getPath(FileStore st) {
		try {
			if (field == null) {
				if (SystemUtil.IS_WINDOWS) {
					// Reads a private JDK field; any failure falls back to the store name.
					field = Class.forName("sun.nio.fs.WindowsFileStore").getDeclaredField("root");
				} else {
					field = Class.forName("sun.nio.fs.UnixFileStore").getDeclaredField("file");
				}
				field.setAccessible(true);
			}
			return field.get(st).toString();
		} catch (Exception e) {
			return st.name();
		}
	}

	protected void readConfigured() {
		try {
			StringKeyLinkedMap<String> dirs = ConfDiskUsage.diskusage_path;
			StringEnumer en = dirs.keys();
			while (en.hasMoreElements()) {
				String id = en.nextString();
				String path = dirs.get(id);
				try {
					FileStore store = Files.getFileStore(Paths.get(path));
					long total = store.getTotalSpace();
					// Skipping a zero total avoids dividing by zero in useRate.
					if(total == 0)
						continue;
					
					long used = store.getTotalSpace() - store.getUnallocatedSpace();
					long avail = store.getUsableSpace();
					TagCountPack tag = new TagCountPack();
					tag.time = (DateUtil.now() / 1000l) * 1000l;
					tag.category = "disk_usage";
					tag.putTag("id", id);
					tag.putTag("path", path);
					tag.putTag("type", store.type());

					tag.put("total", total);
					tag.put("used", used);
					tag.put("avail", avail);
					tag.put("useRate", used * 100.0d / total);
					DataPackSender.send(tag);
					if (ConfDiskUsage.diskusage_debug_enabled) {
						Logger.yellow(tag.toString());
					}
				} catch (Throwable t) {
					// A bad configured path is logged and the remaining paths are still reported.
					Logger.println("disk_usage", id + " " + t);
				}
			}
		} catch (Throwable tt) {
			Logger.println("disk_usage", tt.toString());
		}
	}
}
