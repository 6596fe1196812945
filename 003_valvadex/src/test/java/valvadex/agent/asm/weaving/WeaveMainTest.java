/*
 * Checks WeaveMain's merge of weaving classes into targets, using weaving packages built in memory
 * by register. Sample targets classes under Base. It wraps Target's methods through
 * OriginMethod.call, adds a field and a method, and brings its own constructor and static
 * initializer. ByInterface targets Runnable implementations, limited to a class-name prefix. The
 * tables are static, so the @After step replaces all three with empty ones.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * A weaving package is read from a jar, registered, and woven into a target through WeaveMain; the
 * woven class is loaded in a loader of its own and called.
 */
public class WeaveMainTest {

	/**
	 * Both Sample and Target extend Base; the test relies on that shared super class for Sample to
	 * reach Target.
	 */
	public static class Base {
	}

	public static class Target extends Base {
		/**
		 * Its initializer value must survive next to Sample's static block.
		 */
		public static String log = "target";
		public int made;

		public Target() {
			made = 1;
		}

		public String hello(String s) {
			return "hello " + s;
		}

		public int twice(int n) {
			return n * 2;
		}
	}

	@Weaving(target = "super")
	public abstract static class Sample extends Base {
		public static String extra;
		static {
			extra = "weaving";
		}
		public int woven;

		public Sample() {
			woven = 7;
		}

		public String hello(String s) {
			// OriginMethod.call stands for Target's own hello, so the result is the original text
			// in brackets.
			return "[" + OriginMethod.call() + "]";
		}

		public int twice(int n) {
			// With n = 3, the original returns 6 and this returns 7.
			int r = OriginMethod.<Integer> call();
			return r + 1;
		}

		public String added() {
			return "added " + woven;
		}
	}

	/**
	 * Only classes whose names start with the prefix are expected to be woven; other/Job in the
	 * second test is not.
	 */
	@Weaving(target = "interface", prefix = "valvadex.agent.")
	public abstract static class ByInterface implements Runnable {
		public void run() {
			OriginMethod.call();
		}
	}

	@After
	public void clearTables() {
		WeaveMain.classTable = new StringKeyLinkedMap<ClassNodeX>();
		WeaveMain.superTable = new StringKeyLinkedMap<ClassNodeX>();
		WeaveMain.interfaceTable = new StringKeyLinkedMap<ClassNodeX>();
	}

	@Test
	public void wovenMethodsWrapTheOriginalAndNewMembersAreAdded() throws Exception {
		register(Sample.class);
		// Target's bytes are passed together with a desc built from those same bytes.
		byte[] b = WeaveMain.weaving(getClass().getClassLoader(), bytes(Target.class), desc(bytes(Target.class)));

		Class<?> c = load(Target.class.getName(), b);
		Object o = c.getConstructor().newInstance();
		assertEquals("[hello x]", c.getMethod("hello", String.class).invoke(o, "x"));
		assertEquals(7, c.getMethod("twice", int.class).invoke(o, 3));
		// the original constructor ran, then the weaving one (woven = 7), read by an added method
		assertEquals(1, c.getField("made").get(o));
		assertEquals("added 7", c.getMethod("added").invoke(o));
		// the same for the static initializers, the second setting an added field
		assertEquals("target", c.getField("log").get(null));
		assertEquals("weaving", c.getField("extra").get(null));
	}

	@Test
	public void interfaceWeavingKeepsToItsPrefixAndOtherClassesAreAddedAsTheyAre() throws Exception {
		// Base has no @Weaving, so it is expected among the classes added as they are.
		WeavePackage p = register(ByInterface.class, Base.class);

		assertTrue(p.addClassEntry.containsKey(Base.class.getName()));
		// Registered under the internal name of the interface it targets.
		ClassNodeX node = WeaveMain.getForInterface("java/lang/Runnable");
		assertEquals(internal(ByInterface.class), node.name);
		ClassDesc other = new ClassDesc();
		other.name = "other/Job";
		other.superName = "java/lang/Object";
		other.interfaces = new String[] { "java/lang/Runnable" };
		byte[] b = new byte[0];
		// assertSame requires the very same array back for a class outside the prefix.
		assertSame(b, WeaveMain.weaving(getClass().getClassLoader(), b, other));
	}

	private static String internal(Class<?> c) {
		return c.getName().replace('.', '/');
	}

	/**
	 * Writes each class into an in-memory zip under its internal name, as a jar holds it, then
	 * parses and registers the package; parseBytes must succeed.
	 */
	private static WeavePackage register(Class<?>... classes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Class<?> c : classes) {
			zip.putNextEntry(new ZipEntry(internal(c) + ".class"));
			zip.write(bytes(c));
		}
		zip.close();
		WeavePackage p = WeavePackage.load("sample", out.toByteArray());
		assertTrue(p.parseBytes());
		p.register(WeaveMain.classTable, WeaveMain.superTable, WeaveMain.interfaceTable);
		return p;
	}

	private static byte[] bytes(Class<?> c) throws Exception {
		// The leading slash makes the resource path absolute, independent of the class's package.
		InputStream in = c.getResourceAsStream("/" + internal(c) + ".class");
		try {
			return FileUtil.readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Fills only name, super name and interfaces; version stays unset.
	 */
	private static ClassDesc desc(byte[] b) {
		ClassReader cr = new ClassReader(b);
		ClassDesc d = new ClassDesc();
		d.name = cr.getClassName();
		d.superName = cr.getSuperName();
		d.interfaces = cr.getInterfaces();
		return d;
	}

	/**
	 * Defines b under name in a loader of its own; every other class comes from the test's loader.
	 */
	private Class<?> load(final String name, final byte[] b) throws Exception {
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.equals(name))
					return super.loadClass(n, resolve);
				// findLoadedClass prevents a second defineClass for the same name, which would
				// throw LinkageError.
				Class<?> c = findLoadedClass(n);
				return c != null ? c : defineClass(n, b, 0, b.length);
			}
		};
		return loader.loadClass(name);
	}
}
