package valvadex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads classes and resources from a jar held in memory (an embedded module of the agent jar).
 * The classes the jar holds are defined here even when the parent (the bootstrap loader when
 * parent is null) has a class of that name: a module may carry agent classes that must see what
 * only the parent sees (java.sql from the boot class path of Java 9). Everything else, and every
 * resource, is asked of the parent first.
 */
public class BytesClassLoader extends ClassLoader {
	static {
		// Must run in this class's own static initialiser so getClassLoadingLock gives a lock per
		// class name.
		ClassLoader.registerAsParallelCapable();
	}

	private final Map<String, byte[]> entries = new HashMap<String, byte[]>();
	private final URLStreamHandler handler = new URLStreamHandler() {
		protected URLConnection openConnection(URL u) throws IOException {
			// substring(1) drops the '/' that findResource puts in front of the entry name.
			final byte[] b = entries.get(u.getPath().substring(1));
			if (b == null)
				throw new IOException("no entry " + u);
			return new URLConnection(u) {
				public void connect() {
				}

				public InputStream getInputStream() {
					return new ByteArrayInputStream(b);
				}

				public int getContentLength() {
					return b.length;
				}
			};
		}
	};

	/**
	 * Reads every entry of the jar at once; a damaged jar throws IllegalArgumentException.
	 */
	public BytesClassLoader(byte[] jarBytes, ClassLoader parent) {
		super(parent);
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jarBytes));
		try {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				if (e.isDirectory() == false) {
					// readAll stops at the end of the current entry; a name that repeats keeps its
					// last entry.
					entries.put(e.getName(), FileUtil.readAll(zin));
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("bad jar bytes: " + e);
		} finally {
			FileUtil.close(zin);
		}
	}

	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Only names held in the jar are defined here, child first; all else goes to the parent.
		if (entries.containsKey(name.replace('.', '/') + ".class") == false)
			return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null)
				c = findClass(name);
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] b = entries.get(name.replace('.', '/') + ".class");
		if (b == null)
			throw new ClassNotFoundException(name);
		int x = name.lastIndexOf('.');
		if (x > 0) {
			String pkg = name.substring(0, x);
			// getPackage and definePackage must run as one step: defining a package twice throws
			// IllegalArgumentException.
			synchronized (this) {
				if (getPackage(pkg) == null) {
					definePackage(pkg, null, null, null, null, null, null, null);
				}
			}
		}
		return defineClass(name, b, 0, b.length);
	}

	protected URL findResource(String name) {
		if (entries.containsKey(name) == false)
			return null;
		try {
			// The "bytes" protocol works only through this handler, which serves the entry from
			// memory.
			return new URL("bytes", "", -1, "/" + name, handler);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Each name maps to one entry, so there is at most one URL.
	 */
	protected Enumeration<URL> findResources(String name) {
		URL u = findResource(name);
		return u == null ? Collections.<URL> emptyEnumeration() : Collections.enumeration(Collections.singletonList(u));
	}
}
