/*
 * Keeps two keys read from security.conf in the home directory: one masks data by XOR in encrypt,
 * and one is compared with user input in isSafeThreadKill. loadConf creates that file when it is
 * missing, seeding both keys from paramkey.txt or the built-in default. It reloads only when the
 * file's modification time changes, and each load recomputes the public hashes.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class ParamSecurity {

	private static long lasttime = -1;
	public static void reload() {
		// Home comes from the valvadex.home system property, or otherwise the working directory.
		String home = System.getProperty("valvadex.home", ".");
		loadConf(home);
	}
	
	public static void loadConf(String home) {
		File securityConf = new File(home, "security.conf");
		if(securityConf.exists() == false) {
			File originFile = new File(home, "paramkey.txt");
			if(originFile.exists()) {
				byte[] bytes = FileUtil.readAll(originFile);
				String origin = bytes == null ? "" : new String(bytes).trim();
				if(origin.length() == 0)
					origin = "VALVADEX";
				save(securityConf, origin);
			} else {
				save(securityConf, "VALVADEX");
			}
		}
		// An unchanged modification time skips parsing, so repeated calls are cheap.
		if(securityConf.lastModified() == lasttime)
			return;
		
		lasttime = securityConf.lastModified();
		load(securityConf);
	}

	private static void load(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties prop = new Properties();
			try {
				prop.load(in);
			} catch (Exception e) {
			}
			// A missing or blank property falls back to the default key, so neither key array is
			// ever empty.
			keyBytes = toBytes(prop.getProperty("paramkey"), "VALVADEX");
			keyHash = HashUtil.hash(keyBytes);
			
			threadKillBytes = toBytes(prop.getProperty("threadkill"), "VALVADEX");
			threadKillHash = HashUtil.hash(threadKillBytes);
			
		} catch (Exception e) {
		} finally {
			FileUtil.close(in);
		}
	}
	private static byte[] toBytes(String val, String def) {
		val = StringUtil.trim(val);
		return !StringUtil.isEmpty(val)?val.getBytes():def.getBytes();
	}

	private static void save(File securityConf, String password) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(securityConf);
			Properties prop = new Properties();
			prop.put("paramkey", password);
			prop.put("threadkill", password);
			
			prop.store(out, "created from paramkey.txt");
		} catch (Exception e) {
		} finally {
			FileUtil.close(out);
		}
	}

	private static byte[] keyBytes = "VALVADEX".getBytes();
	public static int keyHash = HashUtil.hash(keyBytes);

	private static byte[] threadKillBytes =  "VALVADEX".getBytes();
	public static int threadKillHash = HashUtil.hash(threadKillBytes);
	
	/**
	 * Input is trimmed and compared as UTF-8 bytes with the stored thread-kill key; null or empty
	 * input is always refused.
	 */
	public static boolean isSafeThreadKill(String userInputKey) {
		userInputKey = StringUtil.trim(userInputKey);
		if(StringUtil.isEmpty(userInputKey))
			return false;
		try {
			return CompareUtil.equals(threadKillBytes, userInputKey.getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Changes data in place and returns the same array. Each byte is first folded into crc by XOR,
	 * so crc covers the unmasked bytes, and then XORed with the key. The key repeats every
	 * keyBytes.length bytes: with an 8-byte key, byte 8 uses key byte 0 again.
	 */
	public static byte[] encrypt(byte[] data, BYTE crc) {
		for (int i = 0, j = 0; i < data.length; i++) {
			crc.value ^= data[i];
			data[i] ^= keyBytes[j];
			j = (j + 1) % keyBytes.length;
		}
		return data;
	}
}
