/*
 * Reads license text from the file named by the first argument, or takes the argument itself as
 * the text, then prints the decoded product code and the security key's length in bytes.
 */
package valvadex.agent.setup;

import java.io.File;

import valvadex.lang.License;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;

public class PrintAccessKey {
	public static void main(String[] args) {
		if (args.length == 0)
			return;
		System.setProperty("valvadex.disabled", "true");

		String txt = args[0];
		File f = new File(txt);
		if (f.canRead()) {
			txt = FileUtil.load(new File(txt), "UTF-8");
		}
		License.Key key = License.getKey(txt.trim());

		System.out.println("\tPCODE : " + key.pcode);
		System.out.println("\tSECURITY_KEY : " + ArrayUtil.len(key.security_key) + " bytes");
	}
}
