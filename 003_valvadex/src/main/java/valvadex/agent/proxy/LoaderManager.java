/*
 * Builds and caches the class loaders through which the agent reaches its embedded tracer jars and
 * the tools, Sigar and Oshi libraries. Each public getter picks a parent loader and a key and
 * hands them to createLoader. createLoader reads the jar named by that key from the agent's
 * resources into a BytesClassLoader under that parent and caches it. The tools, Sigar and Oshi
 * getters may first build a one-time URLClassLoader over files on disk, giving a two-level chain.
 * The Sigar and Oshi getters expect their factories to have extracted the library directory
 * beforehand.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.ArrayUtil;
import valvadex.util.BytesClassLoader;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.JarUtil;
import valvadex.util.StringSet;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * - Agent가 ClassLoader들에 접근하기 위한 큰 로직만을 담당한다.  
 * 
 *
 */
public class LoaderManager {

	/**
	 * Each is built at most once by its synchronized getter and then reused as the parent for an
	 * embedded tracer loader; it stays null until built, or when building failed.
	 */
	private static ClassLoader toolsLoader;
	private static ClassLoader sigarLoader;
	private static ClassLoader oshiLoader;

	/**
	 * Cache of created loaders keyed by the int computed in createLoader, capped at 20 entries
	 * through setMax.
	 */
	private static IntKeyLinkedMap<ClassLoader> loaders = new IntKeyLinkedMap<ClassLoader>().setMax(20);

	/**
	 * 히스토그램 및 스레드 덤프용 ClassLoader.
	 * 자바 버전이 9 이상이면 HttpTraceFactory.httpLoader를 부모로 하는 "valvadex.tracer.tools" 로더를 리턴한다.
	 * @return
	 */
	public static synchronized ClassLoader getToolsLoader() {
		if (toolsLoader == null) {
			try {
				// On Java 9 and above the tools loader is the embedded jar alone, and toolsLoader
				// stays null, so this branch runs on every call.
				if (SystemUtil.IS_JAVA_OVER9()) {
					// The parent is the HTTP loader's referent when the reference is set; if the
					// referent was collected, get() yields null and the parent is null.
					WeakReference<ClassLoader> w = HttpTraceFactory.httpLoader;
					if (w != null)
						return LoaderManager.createLoader(w.get(), "valvadex.tracer.tools");
					return LoaderManager.createLoader(null, "valvadex.tracer.tools");
				} else {
                    // Before Java 9 the JDK tools file goes into a URLClassLoader with the default
                    // parent, which then parents the embedded tools jar.
                    File tools = JarUtil.getToolsFile();
                    toolsLoader = new URLClassLoader(new URL[] { tools.toURI().toURL() });
                }
			} catch (Throwable e) {
				Logger.println("JavaAttach", 10,e);
			}
		}
        // Also reached after a failure, in which case toolsLoader is null and the embedded jar
        // gets a null parent.
        return LoaderManager.createLoader(toolsLoader, "valvadex.tracer.tools");
	}

    public static synchronized ClassLoader getSigarLoader(String libname) {
        if (sigarLoader == null) {
            try {
                // The library directory is the agent jar's directory: for a jar at
                // /opt/agent/agent.jar, libDir is /opt/agent and the lib3 files are read from
                // /opt/agent/lib3.
                String jar = JarUtil.getThisJarName(LoaderManager.class);
                String libDir = jar.substring(0, jar.lastIndexOf('/'));
                File libDirFile = new File(libDir);

                if (libDirFile.exists()) {
                    // sigar
                    File done = new File(libDirFile, libname + "/" + libname + ".done");
                    // Waits up to about 25 ms in total for the ".done" marker that deployLib
                    // writes after extraction, then goes on either way.
                    for (int i = 0; i < 5 && !done.exists(); i++) {
                        ThreadUtil.sleep(5);
                    }
                    ArrayList<URL> urls = new ArrayList<URL>();
                    StringSet extSet = new StringSet();
                    // Only .jar files plus the one native suffix of the current OS go on the class
                    // path, e.g. jar and so on Linux.
                    extSet.put("jar");
                    if (SystemUtil.IS_HP_UX) {
                        extSet.put("sl");
                    } else if (SystemUtil.IS_MAC_OSX) {
                        extSet.put("dylib");
                    } else if (SystemUtil.IS_WINDOWS) {
                        extSet.put("dll");
                    } else {
                        extSet.put("so");
                    }
                    List<File> files = JarUtil.getAllFiles(libDir + "/" + libname, null, extSet);
                    for (int i = 0; i < files.size(); i++) {
                        urls.add(files.get(i).toURI().toURL());
                    }
                    // The parent is the agent's own loader, so lookups that miss here delegate to
                    // it.
                    sigarLoader = new URLClassLoader(urls.toArray(new URL[urls.size()])
                            , LoaderManager.class.getClassLoader());
                }

            } catch (Throwable e) {
                // A failure leaves sigarLoader null, so the next call tries the whole build again.
                Logger.println("A153", 10,e);
            }
        }
        // The embedded sigar jar is layered on top of the file-based loader; when sigarLoader is
        // null its parent is null.
        return LoaderManager.createLoader(sigarLoader, "valvadex.tracer.sigar");
    }

	public static synchronized ClassLoader getOshiLoader(String libname) {
		if (oshiLoader == null) {
			try {
				String jar = JarUtil.getThisJarName(LoaderManager.class);
				String libDir = jar.substring(0, jar.lastIndexOf('/'));
				File libDirFile = new File(libDir);
				// Same layout and marker wait as Sigar, but only .jar files are collected, with no
				// native suffix.
				if (libDirFile.exists()) {
					File done = new File(libDirFile, libname + "/" + libname + ".done");
					for (int i = 0; i < 5 && !done.exists(); i++) {
						ThreadUtil.sleep(5);
					}
					ArrayList<URL> urls = new ArrayList<URL>();
					StringSet extSet = new StringSet();
					extSet.put("jar");
					List<File> files = JarUtil.getAllFiles(libDir + "/" + libname, null, extSet);
					for (int i = 0; i < files.size(); i++) {
						urls.add(files.get(i).toURI().toURL());
					}
					oshiLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]),LoaderManager.class.getClassLoader());
				}
			} catch (Throwable e) {
				// Only the message is logged; oshiLoader stays null, so the next call retries.
				Logger.println("OSHI", e.getMessage());
			}
		}
		return LoaderManager.createLoader(oshiLoader, "valvadex.tracer.oshi");
	}

	/**
	 * @param parent 현재 Agent가 속해있는 ClassLoader 를 파래미터로 넘겨받는다.
	 * @return 캐시되어 있거나 새로 생성된 ClassLoader Object 를 리턴....
	 */
	public static ClassLoader getHttpLoader(ClassLoader parent) {
		// Not synchronized itself, but createLoader is, so concurrent callers with the same parent
		// share one cached loader once the jar bytes are found.
		return LoaderManager.createLoader(parent, "valvadex.tracer.http");
	}

	public static ClassLoader getSqlTraceLoader(ClassLoader parent) {
		return LoaderManager.createLoader(parent, "valvadex.tracer.sql");
	}

    public static ClassLoader getHttpClientLoader(ClassLoader parent) {
		return LoaderManager.createLoader(parent, "valvadex.tracer.httpc");
	}

    public static ClassLoader getPlay2Loader(ClassLoader parent) {
		return LoaderManager.createLoader(parent, "valvadex.tracer.play2");
	}

    /**
	 * parent와 key로 만든 해시값으로 캐시를 찾아서 있으면 가져옴.
	 * 없으면 key 이름의 내장 jar로 새로 생성해서 집어넣음.
	 * @param parent 현재 Server객체가 로드되어 있는 Classloader
	 * @param key 생성해야할 Key값
	 * @return
	 */
	private static synchronized ClassLoader createLoader(ClassLoader parent, String key) {
		// A null parent contributes 0, so the key reduces to the name's hash; e.g. every
		// null-parent request for valvadex.tracer.tools maps to HashUtil.hash of that name alone.
		int hashKey = parent == null ? 0 : System.identityHashCode(parent);
		hashKey = hashKey ^ HashUtil.hash(key);
		// Lookup uses this int only; the parent and the name are neither stored nor compared.
		ClassLoader loader = loaders.get(hashKey);
		if (loader == null) {
			try {
				byte[] bytes = LoaderManager.deployJarBytes(key);
				// Nothing is cached when the jar bytes are missing, so a later call reads the
				// resource again; exceptions are logged and null is returned.
				if (bytes != null) {
					loader = new BytesClassLoader(bytes, parent);
					
					loaders.put(hashKey, loader);
				}
			} catch (Throwable e) {
				Logger.println("InnerMod", key + " fail " + e);
			}
		}
		return loader;
	}

	/**
	 * 리소스에서 파라미터 이름의 Jar파일을 찾아 바이트 배열로 읽어서 리턴함. 실패하면 null.
	 * @return bytes[]
	 */
	private static byte[] deployJarBytes(String jarname) {
		try {
			// Resources are looked up by absolute name through the agent's class, e.g. key
			// valvadex.tracer.sql reads /valvadex.tracer.sql.jar.
			InputStream is = JavaAgent.class.getResourceAsStream('/' + jarname + ".jar");
			// The extra lookups through LoaderManager, first absolute and then relative to this
			// package, apply only when the name is exactly play2.
			if (is == null && jarname.equals("play2")) {
				is = LoaderManager.class.getResourceAsStream('/' + jarname + ".jar");
				Logger.info(jarname, '/' + jarname + ".jar " + is);
				if (is == null) {
					is = LoaderManager.class.getResourceAsStream(jarname + ".jar");
					Logger.info(jarname, jarname + " " + is);
				}
			}
			// Any exception while reading or closing is caught below and turns into a logged null
			// result.
			byte[] newBytes = FileUtil.readAll(is);
			is.close();
			Logger.println("InnerMod", jarname + ".jar loaded " + ArrayUtil.len(newBytes) + " bytes");
			return newBytes;

		} catch (Exception e) {
			Logger.println("InnerMod", 	jarname + ".jar fail " + e);
		}
		return null;
	}

}
