/*
 * Copies an agent jar to a new file named by -to, rewriting the manifest's Boot-Class-Path to the
 * new file's name, then prints both file sizes. The source defaults to the jar that holds this
 * class; a missing -to or a missing source prints usage and exits with status 1.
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
import java.util.jar.Manifest;

import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;

public class Rename {

	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		ShellArg sh = new ShellArg(args);
		String from = sh.get("-from");
		if (from == null) {
			from = JarUtil.getJarFileName(Rename.class);
		}
		String to = sh.get("-to");
		if (StringUtil.isEmpty(to) || new File(from).exists() == false) {
			usage();
		}

		File fromFile = new File(from);
		File toFile = new File(to);
		process(fromFile, toFile);
		System.out.println("  Org Agent: " + fromFile.getName() + " "
				+ FormatUtil.print(fromFile.length(), "#,##0") + "bytes");
		System.out.println("  New Agent: " + toFile.getName() + " "
				+ FormatUtil.print(toFile.length(), "#,##0")
				+ "bytes created successfully");
		System.out.println();

	}

	static private void process(File from, File to) throws IOException {
		JarFile jf = new JarFile(from);

		// The edited manifest goes to the JarOutputStream constructor, which writes it as an entry
		// itself, so the loop skips the old manifest to avoid a duplicate entry error.
		Manifest mf = jf.getManifest();
		mf.getMainAttributes().putValue("Boot-Class-Path", to.getName());

		JarOutputStream os = new JarOutputStream(new FileOutputStream(to), mf);

		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			if (e.getName().equals("META-INF/MANIFEST.MF")) {
				continue;
			}

			// Resetting the compressed size lets the output stream recompress the entry instead of
			// expecting the source's compressed length.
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
	}

	private static void usage() {
		System.out.println("Usage: java -cp "
				+ JarUtil.getJarFileName(Rename.class) + "  \\ \n\t "
				+ Rename.class.getName()
				+ "  [-from orginAgentJar]  -to newAgentJar");
		System.out.println();
		System.exit(1);
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}
}
