package valvadex.agent.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * Loads the user plugins from ${valvadex.home}/plugin. The file <Type>.class (HttpServiceStart.class,
 * LogSink.class, ...) holds a compiled public subclass, in any package and with a public no-argument
 * constructor, of valvadex.agent.plugin.x.<Type>. Every plugin_reload_interval ms a changed file is
 * loaded again in a new class loader and a removed one is unloaded; a file that fails to load leaves
 * the previous plugin in place. The folder is on the plugins' class path (for their inner classes),
 * and with plugin_access_jarfiles so are the jar files in it.
 */
public class PluginLoader extends Thread {

	/** The plugin of one type; plugin is null while none is loaded. */
	static class Slot<T extends AbstractPlugin> {
		final Class<T> type;
		/**
		 * Modification time last seen, 0 when there was no file; only touched under the class
		 * lock.
		 */
		long lastModified;
		/**
		 * Volatile: dispatchers read it without a lock while the reloading thread writes it.
		 */
		volatile T plugin;

		Slot(Class<T> type) {
			this.type = type;
		}

		void error(Throwable t) {
			Logger.println("PLUGIN", 10, "plugin " + type.getSimpleName() + " failed", t);
		}
	}

	/**
	 * Guarded by the class lock: slot() adds to it while reload() walks it.
	 */
	private static final List<Slot<?>> slots = new ArrayList<Slot<?>>();
	private static PluginLoader instance;

	/**
	 * Registers a type (each dispatcher does, when it is first used), loads its plugin at once and
	 * starts the reloading thread with the first one.
	 */
	static synchronized <T extends AbstractPlugin> Slot<T> slot(Class<T> type) {
		Slot<T> s = new Slot<T>(type);
		slots.add(s);
		// Loads before the dispatcher's static field is assigned, so the first call already sees
		// the plugin.
		load(s);
		// One thread serves all types; only the first registration starts it.
		if (instance == null) {
			instance = new PluginLoader();
			instance.setName("ValvaDex-PluginLoader");
			// Daemon, so the reloading thread never keeps the JVM from exiting.
			instance.setDaemon(true);
			instance.start();
		}
		return s;
	}

	public void run() {
		while (true) {
			// The interval is read on every pass, so a changed setting applies from the next
			// sleep.
			ThreadUtil.sleep(Configure.getInstance().plugin_reload_interval);
			reload();
		}
	}

	public static synchronized void reload() {
		for (int i = 0; i < slots.size(); i++) {
			load(slots.get(i));
		}
	}

	private static File getPluginDir() {
		return new File(Configure.getHomeDir(), "plugin");
	}

	private static <T extends AbstractPlugin> void load(Slot<T> s) {
		File file = new File(getPluginDir(), s.type.getSimpleName() + ".class");
		// A missing file maps to 0, the value of a new slot, so a type without a file at start
		// does nothing.
		long time = file.isFile() ? file.lastModified() : 0;
		// An unchanged time means no reload; a file replaced with the same modification time is
		// not read again.
		if (time == s.lastModified) {
			return;
		}
		// Stored before loading, so a file that fails is not tried again until its time changes.
		s.lastModified = time;
		if (time == 0) {
			if (s.plugin != null) {
				s.plugin = null;
				Logger.println("PLUGIN", "plugin " + s.type.getSimpleName() + " unloaded");
			}
			return;
		}
		try {
			byte[] b = FileUtil.readAll(file);
			// A new loader on every load lets a changed class with the same name be defined again.
			Class<?> c = new PluginClassLoader(getClassPath()).define(b);
			// newInstance needs a public no-argument constructor; a class that is not a subclass
			// of the type fails the cast, and the old plugin stays.
			s.plugin = s.type.cast(c.newInstance());
			Logger.println("PLUGIN", "plugin " + s.type.getSimpleName() + " loaded: " + c.getName());
		} catch (Throwable t) {
			// Logs only the exception text, with no stack trace.
			Logger.println("PLUGIN", "plugin " + s.type.getSimpleName() + " load fail: " + file + " " + t);
		}
	}

	private static URL[] getClassPath() throws Exception {
		File dir = getPluginDir();
		List<URL> urls = new ArrayList<URL>();
		urls.add(dir.toURI().toURL());
		if (Configure.getInstance().plugin_access_jarfiles) {
			File[] files = dir.listFiles();
			// listFiles gives null when the folder is missing or cannot be read, and then no jar
			// is added.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".jar")) {
					urls.add(files[i].toURI().toURL());
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	/** The agent's own loader is the parent, so the plugin sees the agent's classes. */
	static class PluginClassLoader extends URLClassLoader {
		PluginClassLoader(URL[] urls) {
			super(urls, PluginLoader.class.getClassLoader());
		}

		Class<?> define(byte[] b) {
			// A null name lets defineClass take it from the bytes, so the class may be in any
			// package.
			return defineClass(null, b, 0, b.length);
		}
	}
}
