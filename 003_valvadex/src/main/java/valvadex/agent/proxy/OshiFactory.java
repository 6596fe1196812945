/*
 * Supplies the agent's IOshi. When Oshi monitoring is enabled, it extracts the lib4 entries of the
 * agent jar into a sibling directory, gets a loader over them from LoaderManager and instantiates
 * OshiMain reflectively. When the feature is off or any step fails, callers get the shared dummy
 * instead, so create never returns null.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class OshiFactory {

	private static final String OSHI = "valvadex.xtra.oshi.OshiMain";

	/**
	 * Fallback that reports zero for every number, a fresh empty Cpu, and null from netstat, so
	 * netstat callers must handle null.
	 */
	public static final IOshi dummy = new IOshi() {

		public int pid() {
			return 0;
		}

		public Cpu getCpu() {
			return new Cpu();
		}

		public float mem() {
			return 0;
		}

		public float swap() {
			return 0;
		}

		public float disk(String dir) {
			return 0;
		}

		public float procCpu(int pid) {
			return 0;
		}

        public List<TagCountPack> netstat() {
            return null;
        }

        public long procMemRss(int pid) {
            return 0;
        }

    };

	public static IOshi create() {
		if (ConfSysMon.oshi_enabled) {
            try {
                OshiFactory.deployLib("lib4");
                ClassLoader loader = LoaderManager.getOshiLoader("lib4");
                if (loader == null) {
                    return dummy;
                }
                // Initialized inside the Oshi loader and built through the public no-arg
                // constructor; any exception or error here, including a failed cast, is caught and
                // yields dummy.
                Class c = Class.forName(OSHI, true, loader);
                return (IOshi) c.newInstance();
            } catch (Throwable e) {
                e.printStackTrace();
                Logger.println("OSHI",10, "fail to create", e);
            }

        }
		return dummy;
	}

    private static void deployLib(String libname) {
        StopWatch sw = new StopWatch();
		String thisJarPath = JarUtil.getThisJarName(OshiFactory.class);
		String location = new File(thisJarPath).getParent();
		File base = new File(location, libname);
		// An existing directory counts as installed; the .done marker is not checked here.
		if (base.exists()) {
			Logger.println("OSHI", "[" + libname + "] is alread installed");
			return;
		}
		if (SystemUtil.IS_JAVA_1_5 == false) {
			try {
				base.setWritable(true);
				base.setExecutable(true);
			} catch (Throwable t) {
			}
		}

        base.mkdirs();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(thisJarPath);
			Enumeration<JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				// Directory structure inside the jar is flattened: lib4/a/b.jar is saved as b.jar
				// in the lib4 folder beside the agent jar.
				if (ent.getName().startsWith(libname) && !ent.isDirectory()) {
					String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);
					InputStream input = null;
					try {
						input = jarFile.getInputStream(ent);
						byte[] b = FileUtil.readAll(input);
						FileUtil.save(new File(base, justFileName), b);
					} finally {
						FileUtil.close(input);
					}
				}
			}
			// Written only after every matching entry was copied without an exception;
			// getOshiLoader waits briefly for this marker.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);
		} catch (Exception e) {
			Logger.println("A143", 10,e);
		} finally {
			FileUtil.close(jarFile);
		}
        Logger.println("A144", 10,"[" + libname + "] is just installed " + sw.getTime() + " ms");
	}

}
