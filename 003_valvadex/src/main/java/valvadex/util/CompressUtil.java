package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of pack records (ZipPack.status 1).
 */
public class CompressUtil {
	public static byte[] doZip(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length / 2 + 64);
		try {
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(b);
			// close() writes the GZIP trailer and must come before toByteArray().
			gz.close();
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
