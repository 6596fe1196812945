package valvadex.util;

import java.net.InetAddress;

/**
 * IPv4 addresses as dotted text, 4 bytes (network order, as DataInputX.toInt reads them) or int.
 */
public class IPUtil {
	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	public static String toString(byte[] ip) {
		if (ip == null)
			return "0.0.0.0";
		if (ip.length == 4) {
			return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
		}
		try {
			// Other lengths, such as 16-byte IPv6, go through InetAddress without a lookup.
			return InetAddress.getByAddress(ip).getHostAddress();
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	/**
	 * Parses dotted IPv4 text without any name lookup; anything else gives 4 zero bytes.
	 */
	public static byte[] toBytes(String ip) {
		byte[] out = new byte[4];
		if (ip == null)
			return out;
		// Limit -1 keeps trailing empty parts, so "1.2.3." has four parts and fails on the empty
		// one.
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4)
			return out;
		try {
			for (int i = 0; i < 4; i++) {
				int v = Integer.parseInt(parts[i]);
				// A new array, because out may already be partly filled.
				if (v < 0 || v > 255)
					return new byte[4];
				out[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return out;
	}
}
