/*
 * A compressor whose id is stored in a ZipPack's status.
 */
package valvadex.logsink.zip;

public interface ZipMod {
	byte id();

	byte[] compress(byte[] b);
}
