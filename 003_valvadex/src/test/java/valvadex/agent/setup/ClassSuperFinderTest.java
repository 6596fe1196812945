/*
 * Runs the ClassSuperFinder and ClassMethodFinder command-line tools over a temporary tree of jars
 * and checks what they print. makeDir writes lib/app.jar with three nested test classes and
 * .cache/old.jar with Sub alone. Each jar also ends with an entry whose bytes are not a class
 * file. The static run helper captures whatever a tool's main writes to System.out, and the other
 * setup tool tests in this package reuse it.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.util.FileUtil;

public class ClassSuperFinderTest {

	public static class Base {
	}

	/**
	 * Sub supplies both the extends relation and one method, whose descriptor is
	 * price(Ljava/lang/String;)I.
	 */
	public static class Sub extends Base {
		public int price(String item) {
			return item.length();
		}
	}

	/**
	 * Task only implements Runnable, so it must not show up when searching under Base.
	 */
	public static class Task implements Runnable {
		public void run() {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** lib/app.jar holds Base, Sub, Task and a broken class; .cache/old.jar holds Sub again. */
	private String makeDir() throws Exception {
		File root = tmp.getRoot();
		jar(new File(tmp.newFolder("lib"), "app.jar"), Base.class, Sub.class, Task.class);
		// Sub is stored again under a dot-named folder; the test expects no match from that jar.
		jar(new File(tmp.newFolder(".cache"), "old.jar"), Sub.class);
		return root.getPath();
	}

	private static void jar(File f, Class<?>... classes) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (Class<?> c : classes) {
			String name = c.getName().replace('.', '/') + ".class";
			// The leading "/" makes the resource name absolute, so the class bytes are found from
			// the root of the classpath.
			InputStream in = c.getResourceAsStream("/" + name);
			out.putNextEntry(new ZipEntry(name));
			out.write(FileUtil.readAll(in));
			in.close();
		}
		// Appended to every jar built here, old.jar included, after the real classes.
		out.putNextEntry(new ZipEntry("broken/Bad.class"));
		out.write("not a class".getBytes());
		out.close();
	}

	static String run(Class<?> tool, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// Casting args to Object passes the array as the single String[] parameter instead of
			// spreading it as varargs for invoke.
			tool.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			// Restored in finally so a tool that throws still leaves System.out as it was for
			// later tests.
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void findsSubclassesAndImplementorsOutsideDotDirectories() throws Exception {
		String dir = makeDir();
		String out = run(ClassSuperFinder.class, "-path", dir, "-super", Base.class.getName());
		assertTrue(out.contains(Sub.class.getName() + " extends " + Base.class.getName()));
		assertTrue(out.contains("app.jar"));
		// old.jar holds Sub too, so its absence shows the .cache directory was skipped, not that
		// Sub was missing.
		assertFalse(out.contains("old.jar"));
		assertFalse(out.contains(Task.class.getName()));
		// a class that cannot be read is reported and the scan goes on
		assertTrue(out.contains("broken/Bad.class -> "));

		out = run(ClassSuperFinder.class, "-path", dir, "-super", "java.lang.Runnable");
		assertTrue(out.contains(Task.class.getName() + " implements java.lang.Runnable"));
		assertFalse(out.contains(Sub.class.getName()));
	}

	@Test
	public void methodFinderListsTheMethodsOfMatchingClassesOnly() throws Exception {
		String out = run(ClassMethodFinder.class, "-path", makeDir(), "-super", Base.class.getName());
		// The method line is a tab followed by the name and JVM descriptor; run()V belongs to
		// Task, which does not extend Base, so it must be absent.
		assertTrue(out.contains("\tprice(Ljava/lang/String;)I"));
		assertFalse(out.contains("\trun()V"));
	}
}
