/*
 * Default compressor, tagged with id 1, delegating to CompressUtil.doZip.
 */
package valvadex.logsink.zip;

import valvadex.util.CompressUtil;

public class DefaultZipMod implements ZipMod {
	public byte id() {
		return 1;
	}

	public byte[] compress(byte[] b) {
		return CompressUtil.doZip(b);
	}
}
