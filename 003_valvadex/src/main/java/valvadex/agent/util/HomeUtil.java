package valvadex.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * The jar files in valvadex.home, for control commands 18 (list), 19 (upload) and 20 (delete).
 * An upload arrives in chunks written to "name.upload"; done() checks its size and CRC32 and only
 * then moves it to "name". Names must be plain ".jar" file names, so nothing outside the home is
 * touched.
 */
public class HomeUtil {

	/**
	 * Suffix of an upload in progress; getTraceJarFiles never lists these files because they do
	 * not end in ".jar".
	 */
	private static final String UPLOAD = ".upload";

	/**
	 * Only regular files ending in ".jar"; directories and ".upload" files are left out.
	 */
	public static String[] getTraceJarFiles() {
		List<String> names = new ArrayList<String>();
		File[] files = home().listFiles();
		// listFiles gives null when the home is not a readable directory; the result is then an
		// empty array.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".jar")) {
				names.add(files[i].getName());
			}
		}
		// Sorted by name, so the order does not depend on the file system.
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Writes one chunk at pos; pos 0 starts the upload over.
	 */
	public static void save(String file, long pos, byte[] data) throws IOException {
		File tmp = new File(home(), checkName(file) + UPLOAD);
		RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
		try {
			// Truncating on pos 0 drops the bytes of an earlier, longer attempt, which would
			// otherwise fail the size check in done().
			if (pos == 0) {
				raf.setLength(0);
			}
			// Chunks may come in any order; a skipped range leaves a gap that only the size and
			// CRC check in done() can catch.
			raf.seek(pos);
			raf.write(data);
		} finally {
			FileUtil.close(raf);
		}
	}

	public static void done(String file, long size, int crc) throws IOException {
		File target = new File(home(), checkName(file));
		File tmp = new File(home(), target.getName() + UPLOAD);
		// A missing upload has length 0, so with size 0 the CRC read throws instead. On a mismatch
		// the partial file is removed, so a retry must begin at pos 0.
		if (tmp.length() != size || crc32(tmp) != crc) {
			tmp.delete();
			throw new IOException("upload of " + file + " does not match its size or crc");
		}
		// && binds tighter than ||, so an existing target that cannot be deleted fails before any
		// rename. On failure the ".upload" file is kept.
		if (target.exists() && target.delete() == false || tmp.renameTo(target) == false) {
			throw new IOException("cannot replace " + target.getName());
		}
		Logger.println("HomeUtil", "uploaded " + target.getName() + " " + size + " bytes");
	}

	public static void delete(String jar) throws IOException {
		File target = new File(home(), checkName(jar));
		// A name that does not exist is not an error and is still logged as deleted.
		if (target.exists() && target.delete() == false) {
			throw new IOException("cannot delete " + target.getName());
		}
		Logger.println("HomeUtil", "deleted " + target.getName());
	}

	private static File home() {
		return new File(Configure.getHomeDir());
	}

	private static String checkName(String name) {
		// Rejecting slashes, backslashes and ':' keeps the name a single entry directly in the
		// home; the leading-dot check also rules out "..".
		if (name == null || name.endsWith(".jar") == false || name.startsWith(".") || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
			throw new IllegalArgumentException("not a jar file name: " + name);
		}
		return name;
	}

	private static int crc32(File f) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(f);
		try {
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) > 0) {
				crc.update(buff, 0, n);
			}
		} finally {
			FileUtil.close(in);
		}
		// The low 32 bits of the CRC32 as a signed int, the form in which done() compares its crc
		// argument.
		return (int) crc.getValue();
	}
}
