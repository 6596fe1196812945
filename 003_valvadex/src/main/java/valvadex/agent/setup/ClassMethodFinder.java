/*
 * Command-line tool that walks a directory tree for jar files and reads each class header with
 * ASM. For every class whose direct superclass or one of its interfaces is the -super type, it
 * prints the class and then the name and descriptor of each method that class declares. main reads
 * -path (default the current directory) and -super, process recurses into the folders, and
 * processJar runs one ClassSuperVisitor subclass per class entry.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

/**
 * Like ClassSuperFinder, but lists under each class that extends or implements -super the methods
 * the class declares (name and descriptor).
 */
public class ClassMethodFinder {

	public static void main(String[] args) throws IOException {
		ShellArg sh = new ShellArg(args);
		String path = sh.get("-path", ".");
		String superName = sh.get("-super");
		File root = new File(path);
		// Without -super, or with a path that is not a directory, usage exits the JVM, so the
		// replace below never sees null.
		if (superName == null || root.isDirectory() == false) {
			usage();
		}
		// ASM names use slashes, so java.lang.Runnable becomes java/lang/Runnable to match the
		// visitor's comparison.
		process(root, superName.replace('.', '/'));
	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getJarFileName(ClassMethodFinder.class) + " "
				+ ClassMethodFinder.class.getName() + "  -path /tmp -super java.lang.Object");
		System.exit(1);
	}

	/**
	 * Scans the .jar files under root, skipping directories whose name starts with a dot.
	 */
	private static void process(File root, String superName) throws IOException {
		File[] sub = root.listFiles();
		if (sub == null) {
			return;
		}
		for (File f : sub) {
			if (f.isDirectory()) {
				if (f.getName().startsWith(".") == false) {
					process(f, superName);
				}
			} else if (f.getName().endsWith(".jar")) {
				processJar(f, superName);
			}
		}
	}

	private static void processJar(File jarfile, String superName) throws IOException {
		JarFile inFile = new JarFile(jarfile);
		try {
			Enumeration<JarEntry> en = inFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().endsWith(".class") == false)
					continue;
				InputStream in = inFile.getInputStream(ent);
				byte[] classBytes = FileUtil.readAll(in);
				in.close();
				// ASM calls visit before visitMethod, so found is already set when the methods
				// arrive; returning null skips their bodies.
				ClassSuperVisitor cv = new ClassSuperVisitor() {
					@Override
					public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
						if (found) {
							System.out.println("\t" + name + desc);
						}
						return null;
					}
				};
				cv.jar = jarfile.getAbsolutePath();
				cv.f_inf = superName;
				// A class that ASM cannot parse is reported in red, and the scan goes on with the
				// next entry.
				try {
					new ClassReader(classBytes).accept(cv, ClassReader.SKIP_CODE);
				} catch (Throwable t) {
					System.out.println(ent.getName() + " -> " + AnsiPrint.red(t));
				}
			}
		} finally {
			inFile.close();
		}
	}
}
