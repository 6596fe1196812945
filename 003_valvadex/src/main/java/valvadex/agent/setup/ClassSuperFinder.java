/*
 * Walks a directory tree from -path and, for every .jar found, passes each class entry's bytes
 * through ASM's ClassReader to a ClassSuperVisitor, together with the jar's absolute path and the
 * -super name in slash form. main sets the static superName before the recursive walk reads it.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class ClassSuperFinder {

	static String superName;

	public static void main(String[] args) throws IOException {
		ShellArg sh = new ShellArg(args);
		String path = sh.get("-path", ".");
		// For example java.lang.Object becomes java/lang/Object; without -super the value is the
		// empty string.
		superName = sh.get("-super", "").replace(".", "/");

		File root = new File(path);
		process(root);
	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getJarFileName(ClassMethodFinder.class) + " "
				+ ClassMethodFinder.class.getName() + "  -path /tmp -super java.lang.Object");
		System.exit(1);
	}

	private static void process(File root) throws IOException {
		File[] sub = root.listFiles();
		// listFiles gives null for an unreadable path or a plain file, so there is nothing to
		// walk.
		if (sub == null) {
			return;
		}
		for (File f : sub) {
			if (f.isDirectory()) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				process(f);
			} else if (f.isFile()) {
				if (f.getName().endsWith(".jar")) {
					process(f, superName);
				}
			}
		}
	}

	private static void process(File jarfile, String inf) throws IOException {
		JarFile inFile = new JarFile(jarfile);
		Enumeration<JarEntry> en = inFile.entries();
		while (en.hasMoreElements()) {
			JarEntry ent = en.nextElement();
			String entName = ent.getName();
			if (!entName.endsWith(".class"))
				continue;
			InputStream in = inFile.getInputStream(ent);
			byte[] classBytes = FileUtil.readAll(in);
			in.close();
			ClassSuperVisitor cv = new ClassSuperVisitor();
			cv.jar = jarfile.getAbsolutePath();
			cv.f_inf = inf;
			try {
				ClassReader cr = new ClassReader(classBytes);
				cr.accept(cv, ClassReader.EXPAND_FRAMES);
			} catch (Throwable t) {
				if (t.toString().indexOf("JSR/RET") < 0) {
					System.out.println(entName + " -> " + AnsiPrint.red(t));
				}
			}
		}
		inFile.close();
	}
}
