/*
 * Decides whether zipped log sending is on and which ZipMod compresses batches. Until
 * logsink_zip_defer_time has passed since JVM start, zip stays off. After that, _zip_real_enabled
 * mirrors logsink_zip_enabled. An empty libpath selects DefaultZipMod. A new path loads the jar's
 * Main-Class through a URLClassLoader whose parent is this class's loader. A failed load keeps the
 * previous module.
 */
package valvadex.logsink.zip;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class ZipModLoader {
	public static ZipMod zipImpl = new DefaultZipMod();
	public static String libpath = null;

	public static void load() {
		// For example, a start time of 10000 and a defer time of 30000 keep zip off for every call
		// before 40000.
		if (System.currentTimeMillis() < SysJMX.getStartTime() + ConfLogSink.logsink_zip_defer_time) {
			ConfLogSink._zip_real_enabled = false;
			return;
		}

		if (ConfLogSink._zip_real_enabled != ConfLogSink.logsink_zip_enabled) {
			Logger.yellow("logsink send zip-mode enabled=" + ConfLogSink.logsink_zip_enabled);
		}
		ConfLogSink._zip_real_enabled = ConfLogSink.logsink_zip_enabled;

		if (ConfLogSink.logsink_zip_enabled == false) {
			return;
		}

		String thispath = ConfLogSink.logsink_zip_libpath;
		if (StringUtil.isEmpty(thispath)) {
			if (zipImpl == null || libpath != null) {
				libpath = null;
				zipImpl = new DefaultZipMod();
			}
			return;
		}
		// libpath is set only after a successful load, so a failing path is retried on each call
		// while an unchanged working path is skipped.
		if (thispath.equals(libpath)) {
			return;
		}
		try {

			File file = new File(thispath);
			if (file.exists() == false) {
				Logger.println("LogSink ZipModule load fail: " + file + " is not exist");
				return;
			}

			String main = getMain(file);
			if (StringUtil.isEmpty(main)) {
				Logger.println("LogSink ZipModule load fail: no mainClass is defined");
				return;
			}
			URL[] urls = new URL[] { file.toURI().toURL() };
			URLClassLoader loader = new URLClassLoader(urls, ZipModLoader.class.getClassLoader());
			// The Main-Class must implement ZipMod and have a usable no-argument constructor.
			// Otherwise the cast or instantiation throws, and the catch leaves zipImpl as it was.
			zipImpl = (ZipMod) Class.forName(main, true, loader).newInstance();
			libpath = thispath;
			Logger.println("LogSink ZipModule load success: " + thispath + " " + main);
		} catch (Throwable t) {
			Logger.println("LogSink ZipModule load fail: " + t);
		}
		if (zipImpl == null) {
			zipImpl = new DefaultZipMod();
		}
	}

	/**
	 * Returns null when the jar can't be opened, has no manifest, or names no Main-Class.
	 */
	private static String getMain(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Attributes attr = jarFile.getManifest().getMainAttributes();
			return attr.getValue("Main-Class");
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(jarFile);
		}
	}

}
