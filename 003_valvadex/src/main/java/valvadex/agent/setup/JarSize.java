/*
 * Lists every entry of a jar, which is the first argument or else the jar holding this class, with
 * its byte count. It then prints the entry count and the summed size with thousands separators.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;

public class JarSize {

	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		String jar;
		if (args.length >= 1) {
			jar = args[0];
		} else {
			jar = JarUtil.getJarFileName(JarSize.class);
		}

		process(new File(jar));
	}

	static private void process(File from) throws IOException {
		int cnt = 0;
		long tot = 0;
		JarFile jf = new JarFile(from);
		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			InputStream is = jf.getInputStream(e);

			// The size comes from reading the full entry stream, so it is the uncompressed length
			// rather than the stored one.
			byte[] b = FileUtil.readAll(is);
			is.close();
			cnt++;
			tot += b.length;

			System.out.println(" " + e.getName() + " " + FormatUtil.print(b.length, "#,##0"));

		}
		jf.close();

		System.out.println();
		System.out.println(" entry " + cnt + " size " + FormatUtil.print(tot, "#,##0"));
		System.out.println();

	}

}
