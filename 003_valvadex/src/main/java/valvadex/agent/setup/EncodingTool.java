/*
 * Prints the JVM's file.encoding, then decodes the file named by -f and prints the text. It either
 * uses one charset (-enc) or runs a decode, re-encode, decode chain (-enc1, -enc2, -enc3). -enc
 * takes precedence. If neither form is complete, or the file does not exist, usage is printed and
 * the process exits with status 1.
 */
package valvadex.agent.setup;

import java.io.File;

import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class EncodingTool {

	public static void main(String[] args) throws Exception {
		ShellArg ar = new ShellArg(args);
		System.out.println();
		System.out.println(AnsiPrint.green("\tfile.encoding=" + System.getProperty("file.encoding")));
		System.out.println();

		String file = ar.get("-f");
		if (file == null) {
			usage();
			return;
		}
		String enc = ar.get("-enc");
		if (enc != null) {
			print(file, enc);
			return;
		}
		String enc1 = ar.get("-enc1");
		String enc2 = ar.get("-enc2");
		String enc3 = ar.get("-enc3");
		// All three charsets must be given; a partial set falls through to usage.
		if (enc1 != null && enc2 != null && enc3 != null) {
			print(file, enc1, enc2, enc3);
			return;
		}
		usage();
	}

	private static void print(String file, String enc) throws Exception {
		File ff = new File(file);
		if (ff.exists() == false) {
			System.out.println("can't read " + ff);
			usage();
			return;
		}

		byte[] b = FileUtil.readAll(ff);
		String s = new String(b, enc);
		System.out.println(AnsiPrint.yellow("Result(" + enc + "): ") + s);
	}

	private static void print(String file, String enc1, String enc2, String enc3) throws Exception {
		File ff = new File(file);
		if (ff.exists() == false) {
			System.out.println("can't read " + ff);
			usage();
			return;
		}

		byte[] b = FileUtil.readAll(ff);
		String s = new String(b, enc1);
		System.out.println(AnsiPrint.yellow("Result(" + enc1 + "): ") + s);

		// The text decoded with enc1 is encoded with enc2, and those bytes are decoded with enc3,
		// showing what that charset round trip yields.
		byte[] b2 = s.getBytes(enc2);
		String s2 = new String(b2, enc3);
		System.out.println(AnsiPrint.yellow("Result(String(" + enc1 + ")->getBytes(" + enc2 + ")->String(" + enc3 + ")): ") + s2);
	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getThisJarName(EncodingTool.class) + " " + EncodingTool.class.getName());
		System.out.println("\t  -f data");
		System.out.println("\t  -enc EUC-KR ");
		System.out.println("\t  -enc1 8859_1 -enc2 " + System.getProperty("file.encoding") + " -enc3 UTF8");
		System.exit(1);

	}

}
