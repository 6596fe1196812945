/*
 * Catalogs library jar versions from loaded classes and reports them in one component-version
 * pack. The public search() is throttled and queues a scan of every loaded class on the
 * AsyncRunner. The per-class search records each class's jar name with the version JarUtil reads
 * from the file name, and the first sighting of a jar wins. send() then maps each jar's file name
 * to its version. The table is shared static state capped by setMax(1000).
 */
package valvadex.agent.boot;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.pack.ParamPack;
import valvadex.util.JarUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ComponentsVersions {

	private static StringKeyLinkedMap<String> versionTable = new StringKeyLinkedMap<String>().setMax(1000);

	static void search(Class c) {
		try {
			if (ignore(c.getName())) {
				return;
			}
			String jarName = JarUtil.getSpringJarName(c);
			if (jarName == null) {
				return;
			}
			// A jar already in the table is skipped, so its version is read only once.
			if (versionTable.containsKey(jarName)) {
				return;
			}

			String ver = JarUtil.getJarFileNameVersion(jarName);
			versionTable.put(jarName, StringUtil.trimEmpty(ver));
		} catch (Throwable e) {
		}
	}

	public static synchronized void send() {
		if (versionTable.size() == 0) {
			return;
		}
		ParamPack param = new ParamPack();
		for (StringEnumer en = versionTable.keys(); en.hasMoreElements();) {
			String name = en.nextString();
			String version = versionTable.get(name);
			String jarname = new File(name).getName();
			param.put(jarname, version);
		}
		DataPackSender.sendCompVer(param);
	}

	public static String getJarVersion(String path) {
		return versionTable.get(path);
	}

	private static Configure conf = Configure.getInstance();
	private static long stime = System.currentTimeMillis();
	private static int reset = 0;

	public static void search() {
		if (!conf.trace_component_enabled) {
			return;
		}
		long now = System.currentTimeMillis();
		// The first scan waits ten minutes after class load unless trace_component_reset already
		// differs from 0. Afterwards stime is Long.MAX_VALUE, so now minus stime is negative and
		// only a change of the reset value triggers a new scan.
		if (reset == conf.trace_component_reset && (now - stime) < 10 * 60 * 1000) {
			return;
		}
		stime = Long.MAX_VALUE;
		reset = conf.trace_component_reset;

		if (JavaAgent.instrumentation == null) {
			return;
		}
		AsyncRunner.getInstance().add(new Runnable() {
			public void run() {
				int err = 0;
				Class[] classes = JavaAgent.instrumentation.getAllLoadedClasses();
				for (int i = 0; i < classes.length; i++) {
					try {
						// Classes with a null loader are skipped.
						if (classes[i].getClassLoader() != null)
							ComponentsVersions.search(classes[i]);
					} catch (Throwable t) {
						// Only the first five errors of a scan are logged.
						if (err++ < 5) {
							Logger.println(t.getMessage());
						}
					}
				}
				send();
			}
		});
	}
	
	private static boolean ignore(String className) {
		// Classes of the agent, JDK-internal packages and org.hyperic are never cataloged.
		if(className.startsWith("valvadex")) {
			return true;
		}
		if(className.startsWith("sun")) {
			return true;
		}
		if(className.startsWith("com.sun")) {
			return true;
		}
		if(className.startsWith("org.hyperic")) {
			return true;
		}
		if(className.startsWith("jdk")) {
			return true;
		}
		
		return false;
	}
}
