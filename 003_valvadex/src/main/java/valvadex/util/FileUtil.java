package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/**
	 * Closes quietly and returns null, so a field can be closed and cleared in one statement.
	 */
	public static <T extends Closeable> T close(T c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
		// Declared as T so a caller can write field = FileUtil.close(field).
		return null;
	}

	/**
	 * Reads the stream to its end without closing it; a null stream throws.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int n;
		// Loops until -1; a read of 0 bytes just goes round again.
		while ((n = in.read(buff)) >= 0) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The whole file, or null when it cannot be read.
	 */
	public static byte[] readAll(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (Throwable t) {
			return null;
		} finally {
			close(in);
		}
	}

	public static void save(File file, byte[] b) throws IOException {
		// Truncates an existing file.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(b);
		} finally {
			close(out);
		}
	}

	/**
	 * Like save(File, byte[]) but quiet: a failure leaves the file unwritten.
	 */
	public static void save(String path, byte[] b) {
		try {
			save(new File(path), b);
		} catch (Throwable t) {
		}
	}

	/**
	 * The file's text in the given charset, or null when it cannot be read.
	 */
	public static String load(File file, String charset) {
		byte[] b = readAll(file);
		if (b == null)
			return null;
		try {
			return new String(b, charset);
		} catch (Throwable t) {
			return null;
		}
	}
}
