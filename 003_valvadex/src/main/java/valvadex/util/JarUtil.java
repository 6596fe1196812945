package valvadex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

public class JarUtil {
	/**
	 * Where the class was loaded from, as a URL text: "jar:file:/a/b.jar!/x/Y.class",
	 * "file:/a/classes/x/Y.class", or the code source location; null when unknown.
	 */
	private static String getLocation(Class c) {
		try {
			// The leading '/' makes the resource name absolute, so it is not resolved against c's
			// package.
			URL url = c.getResource('/' + c.getName().replace('.', '/') + ".class");
			if (url != null)
				return url.toString();
		} catch (Throwable t) {
		}
		try {
			// Reached when the class file is not visible as a resource or the lookup threw.
			CodeSource cs = c.getProtectionDomain().getCodeSource();
			if (cs != null && cs.getLocation() != null)
				return cs.getLocation().toString();
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * The path of the jar (or class directory) holding c, with '/' separators:
	 * "/opt/agent/valvadex.agent.jar". For a jar nested in another jar the outer jar.
	 */
	public static String getThisJarName(Class c) {
		String path = getJarFileName(c);
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * The file path of the jar (or class directory) holding c; null when unknown.
	 */
	public static String getJarFileName(Class c) {
		String loc = getLocation(c);
		if (loc == null)
			return null;
		String res = c.getName().replace('.', '/') + ".class";
		// "jar:file:/a/b.jar!/x/Y.class" becomes "file:/a/b.jar"; cutting at the first "!/" keeps
		// the outer jar of a nested one.
		if (loc.startsWith("jar:")) {
			loc = loc.substring(4);
			int x = loc.indexOf("!/");
			if (x >= 0)
				loc = loc.substring(0, x);
		} else if (loc.endsWith(res)) {
			loc = loc.substring(0, loc.length() - res.length());
		}
		return toFilePath(loc);
	}

	private static String toFilePath(String url) {
		if (url.startsWith("file:")) {
			try {
				// URI parsing decodes escapes such as %20; it throws on text that is not a valid
				// hierarchical file URI, and then "file:" is stripped by hand.
				return new File(new URI(url)).getAbsolutePath();
			} catch (Throwable t) {
			}
			url = url.substring(5);
		}
		try {
			// URLDecoder turns '+' into a space, so a literal '+' is escaped as %2B first to
			// survive decoding.
			url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
		}
		File f = new File(url);
		return f.getAbsolutePath();
	}

	/**
	 * The directory of the jar holding c.
	 */
	public static String getJarLocation(Class c) {
		String jar = getJarFileName(c);
		if (jar == null)
			return null;
		File f = new File(jar);
		// For classes loaded from a directory, that directory is itself the answer.
		return f.isDirectory() ? f.getAbsolutePath() : f.getParent();
	}

	/**
	 * The innermost jar holding c, e.g. ".../app.jar!/BOOT-INF/lib/spring-core-5.3.20.jar" for a
	 * library of a Spring Boot jar; null when c does not come from a jar.
	 */
	public static String getSpringJarName(Class c) {
		String loc = getLocation(c);
		if (loc == null)
			return null;
		// lastIndexOf picks the innermost jar, and x + 4 keeps the ".jar" ending.
		int x = loc.lastIndexOf(".jar!/");
		if (x < 0 && loc.endsWith(".jar"))
			x = loc.length() - 4;
		if (x < 0)
			return null;
		loc = loc.substring(0, x + 4);
		// Prefixes can be stacked, as in "jar:nested:/...", so they are stripped until none is
		// left.
		while (true) {
			if (loc.startsWith("jar:")) {
				loc = loc.substring(4);
			} else if (loc.startsWith("file:")) {
				loc = loc.substring(5);
			} else if (loc.startsWith("nested:")) {
				loc = loc.substring(7);
			} else {
				break;
			}
		}
		return loc;
	}

	/**
	 * The version in a jar file name: "spring-core-5.3.20.jar" gives "5.3.20",
	 * "a-b-1.0-SNAPSHOT.jar" gives "1.0-SNAPSHOT"; null when the name carries none.
	 */
	public static String getJarFileNameVersion(String jarPath) {
		if (jarPath == null)
			return null;
		String name = jarPath.substring(Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf('\\')) + 1);
		if (name.endsWith(".jar"))
			name = name.substring(0, name.length() - 4);
		// The version starts after the first '-' that is followed by a digit, so dashes later in
		// the version are kept.
		for (int i = 0; i < name.length() - 1; i++) {
			if (name.charAt(i) == '-' && Character.isDigit(name.charAt(i + 1)))
				return name.substring(i + 1);
		}
		return null;
	}

	/**
	 * The JDK's lib/tools.jar (before Java 9).
	 */
	public static File getToolsFile() {
		File home = new File(System.getProperty("java.home"));
		// In a JDK before 9, java.home names its jre directory, so tools.jar is looked for in the
		// parent first, then under java.home itself.
		File tools = new File(home.getParentFile(), "lib/tools.jar");
		if (tools.exists() == false) {
			tools = new File(home, "lib/tools.jar");
		}
		return tools;
	}

	/**
	 * The files under dir and its subdirectories whose extension is in exts, added to out (a new
	 * list when out is null). A missing dir adds nothing.
	 */
	public static List<File> getAllFiles(String dir, List<File> out, StringSet exts) {
		if (out == null)
			out = new ArrayList<File>();
		// listFiles gives null for a missing path, a plain file or an I/O error.
		File[] files = new File(dir).listFiles();
		if (files == null)
			return out;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				getAllFiles(files[i].getPath(), out, exts);
			} else {
				String name = files[i].getName();
				int x = name.lastIndexOf('.');
				// The text after the last '.' must be a key of exts; a name without '.' is never
				// added.
				if (x >= 0 && exts.hasKey(name.substring(x + 1))) {
					out.add(files[i]);
				}
			}
		}
		return out;
	}
}
