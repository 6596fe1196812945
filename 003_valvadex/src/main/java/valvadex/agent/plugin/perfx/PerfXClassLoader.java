/*
 * Finds the jar files in a "perfx" directory beside the agent jar and builds one class loader over
 * them. It also lists every class name those jars hold. Both public methods call init first, so
 * the jar list is found once and shared through static fields. PerfXPlugInExecutor uses getLoader
 * and getClassNames together to load plugin classes.
 */
package valvadex.agent.plugin.perfx;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;

public class PerfXClassLoader {
	/**
	 * Set on the first getLoader call so that loader creation is tried only once; after a failure,
	 * later calls return null.
	 */
	private static boolean isChecked = false;
	private static ClassLoader loader;
	private static List<File> files;

	/**
	 * Synchronized so that concurrent first calls build at most one loader.
	 */
	public synchronized static ClassLoader getLoader() {
		init();

		if (loader == null && isChecked == false) {
			isChecked = true;
			try {
				ArrayList<URL> list = new ArrayList<URL>();
				for (int i = 0; i < files.size(); i++) {
					list.add(files.get(i).toURI().toURL());
				}
				// The agent's own loader is the parent, so plugin classes can see the agent's API
				// types.
				loader = new URLClassLoader(list.toArray(new URL[list.size()]), PerfXClassLoader.class.getClassLoader());
			} catch (Throwable e) {
				Logger.println("A153", 10, e);
			}
		}
		return loader;
	}

	private static boolean isInit = false;
	/**
	 * Marks itself done before doing any work, so a failed or early return is never retried and
	 * files can stay null.
	 */
	private static void init() {
		if (isInit) {
			return;
		}
		isInit = true;
		String jar = JarUtil.getThisJarName(PerfXClassLoader.class);
		// Keeps everything before the last '/', e.g. "/opt/agent/valvadex.agent.jar" gives
		// "/opt/agent".
		String libDir = jar.substring(0, jar.lastIndexOf('/'));
		File libDirFile = new File(libDir);
		// With no such directory, files stays null and getClassNames returns an empty set.
		if (libDirFile.exists() == false) {
			return;
		}
		// collect the jar files under the "perfx" directory next to the agent jar
		StringSet extSet = new StringSet();
		extSet.put("jar");
		files = JarUtil.getAllFiles(libDir + "/perfx", null, extSet);
	}

	/**
	 * Reads each jar's entries; a jar that cannot be read is skipped and the rest are still read.
	 */
	public static StringLinkedSet getClassNames() {
		init();

		StringLinkedSet out = new StringLinkedSet();
		if (files == null) {
			return out;
		}
		for (File jarfile : files) {
			JarFile jarFile = null;
			try {
				jarFile = new JarFile(jarfile);
				for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (name.endsWith(".class") == false) {
						continue;
					}
					// Drops the suffix and turns path slashes into dots, e.g. "com/acme/Foo.class"
					// gives "com.acme.Foo".
					out.put(name.substring(0, name.lastIndexOf(".")).replace('/', '.'));
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Runs even when reading fails, so each opened jar is closed.
				FileUtil.close(jarFile);
			}
		}
		return out;
	}

}
