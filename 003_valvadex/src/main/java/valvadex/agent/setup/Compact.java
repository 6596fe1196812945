/*
 * Copies a jar into a new file named after it with the first free numeric suffix, dropping Maven
 * metadata entries and filtering entries under the weaving and lib1 prefixes by keyword lists,
 * then prints counts of the copied directories, classes and other files. main picks the source,
 * which is the -from jar or else the jar holding this class, plus the output name; process streams
 * each kept entry across, and skip decides the filtering.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.agent.logo.Logo;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class Compact {

	public static boolean debug = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		ShellArg sh = new ShellArg(args);
		String from = sh.get("-from");
		if (from == null) {
			from = JarUtil.getJarFileName(Compact.class);
		}
		// The output takes the first unused suffix: for agent.jar, if agent.jar.1 exists but
		// agent.jar.2 does not, the copy goes to agent.jar.2.
		int n = 1;
		String to = from + "." + n++;
		while (new File(to).exists()) {
			to = from + "." + n++;
		}
		String weaving = sh.get("-weaving", "valvadex");
		String[] weavingWords = StringUtil.tokenizer(weaving, ", ");
		// By default lib1 entries are kept only if they mention a keyword for the running OS, e.g.
		// linux on Linux.
		String lib1 = sh.get("-lib1", getLib1Name());
		String[] libw = StringUtil.tokenizer(lib1, ", ");

		if (StringUtil.isEmpty(to) || new File(from).exists() == false) {
			usage();
		}
		File fromFile = new File(from);
		File toFile = new File(to);
		process(fromFile, toFile, weavingWords, libw);
		System.out.println();
		System.out.println("saved file: " + to);
		System.out.println();
	}

	static private void process(File from, File to, String[] weaving, String[] lib1) throws IOException {
		JarFile jf = new JarFile(from);
		int classNum = 0;
		int others = 0;
		int dirs = 0;
		JarOutputStream os = new JarOutputStream(new FileOutputStream(to));
		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();

			String name = e.getName();
			if (name.contains("/maven/")) {
				continue;
			}

			if (skip(name, "weaving", weaving)) {
				System.out.println(AnsiPrint.red("\tdrop " + name));
				continue;
			}
			// Under lib1 a non-matching entry is dropped only if it is not a .jar; non-matching
			// .jar entries are still copied.
			if (skip(name, "lib1", lib1)) {
				if (name.endsWith(".jar") == false) {
					System.out.println(AnsiPrint.red("\tdrop " + name));
					continue;
				}
			}

			if (e.getName().endsWith("/")) {
				dirs++;
			} else if (e.getName().endsWith(".class")) {
				classNum++;
			} else {
				others++;
				System.out.println("\t" + e.getName());
			}
			// Every kept entry is copied with its original entry metadata and full content; the
			// compressed size is left for the new compression to set.
			e.setCompressedSize(-1);
			os.putNextEntry(e);
			InputStream is = jf.getInputStream(e);
			byte[] b = FileUtil.readAll(is);
			os.write(b);
			is.close();
			os.closeEntry();
		}
		os.close();
		jf.close();

		System.out.println();
		System.out.println(AnsiPrint.yellow("\tcopy dirs #" + dirs));
		System.out.println(AnsiPrint.yellow("\tcopy classes #" + classNum));
		System.out.println(AnsiPrint.yellow("\tcopy others #" + others));

	}

	/**
	 * Returns true to drop an entry. Directories are always kept, and so are names outside the
	 * prefix. A name under the prefix is kept only if it contains one of the words: with prefix
	 * weaving and words {valvadex}, weaving/valvadex/X.class is kept and weaving/other/Y.class is
	 * dropped. An empty or null word list drops everything under the prefix.
	 */
	private static boolean skip(String name, String prefix, String[] words) {
		if (name.endsWith("/")) {
			return false;
		}
		if (name.startsWith(prefix)) {
			// 포함 패턴이 없으면 모두를 지운다.
			if (words == null || words.length == 0) {
				return true;
			}
			for (String w : words) {
				if (name.contains(w)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static void usage() {
		System.out.println("Usage: java -cp " + JarUtil.getJarFileName(Compact.class) + "  \\ \n\t "
				+ Compact.class.getName() + "  [-from orginAgentJar]  -to newAgentJar");
		System.out.println();
		System.exit(1);
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}

	/**
	 * Falls back to the raw os.name property when none of the known OS flags is set.
	 */
	private static String getLib1Name() {
		if (SystemUtil.IS_AIX)
			return "aix";
		if (SystemUtil.IS_HP_UX)
			return "hpux";
		if (SystemUtil.IS_LINUX)
			return "linux";
		if (SystemUtil.IS_MAC)
			return "osx";
		if (SystemUtil.IS_SUNOS)
			return "solaris";
		return System.getProperty("os.name");
	}
}
