package valvadex.lang.topology;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.StringEnumer;
import valvadex.util.StringSet;

/**
 * This process as a node of the network topology: its attributes, the addresses it listens on
 * ("ip:port") and its TCP connections (local "ip:port" to foreign "ip:port"), each once.
 * Addresses are taken as netstat prints them, with the port after the last ':' (Linux) or the
 * last '.' (macOS).
 */
public class NODE {
	public MapValue attr = new MapValue();
	/**
	 * Linked sets keep insertion order and drop duplicates.
	 */
	public Set<String> listen = new LinkedHashSet<String>();
	public Set<String> outer = new LinkedHashSet<String>();

	private static final String LINK = " > ";

	/**
	 * A listening socket; one bound to every address ("0.0.0.0", "*", "::") is recorded on each
	 * local IP.
	 */
	public void addListen(StringSet localIPs, String localAddr) {
		String[] ipPort = split(localAddr);
		String ip = ipPort[0];
		if ((ip.equals("0.0.0.0") || ip.equals("*") || ip.equals("::") || ip.length() == 0) && localIPs.size() > 0) {
			StringEnumer en = localIPs.keys();
			while (en.hasMoreElements()) {
				listen.add(en.nextString() + ":" + ipPort[1]);
			}
		} else {
			listen.add(ip + ":" + ipPort[1]);
		}
	}

	public void addOuter(String localAddr, String foreignAddr) {
		String[] local = split(localAddr);
		String[] foreign = split(foreignAddr);
		outer.add(local[0] + ":" + local[1] + LINK + foreign[0] + ":" + foreign[1]);
	}

	private static String[] split(String addr) {
		// ':' is tried first; only an address without one is split at the last '.'.
		int x = addr.lastIndexOf(':');
		if (x < 0) {
			x = addr.lastIndexOf('.');
		}
		if (x < 0) {
			// With no separator the whole string becomes the IP and the port is empty, so listen
			// gets "addr:".
			return new String[] { addr, "" };
		}
		return new String[] { addr.substring(0, x), addr.substring(x + 1) };
	}

	/**
	 * Order is attr, then listen, then outer, each set as an int count followed by its texts; read
	 * must match.
	 */
	public void write(DataOutputX out) throws IOException {
		attr.write(out);
		writeSet(out, listen);
		writeSet(out, outer);
	}

	public NODE read(DataInputX in) throws IOException {
		// read replaces attr and both sets instead of merging into them.
		attr = new MapValue();
		attr.read(in);
		listen = readSet(in);
		outer = readSet(in);
		return this;
	}

	private static void writeSet(DataOutputX out, Set<String> set) throws IOException {
		out.writeInt(set.size());
		for (String s : set) {
			out.writeText(s);
		}
	}

	private static Set<String> readSet(DataInputX in) throws IOException {
		int n = in.readInt();
		Set<String> set = new LinkedHashSet<String>();
		for (int i = 0; i < n; i++) {
			set.add(in.readText());
		}
		return set;
	}

	public byte[] toBytes() {
		try {
			DataOutputX out = new DataOutputX();
			write(out);
			return out.toByteArray();
		} catch (IOException e) {
			// toBytes declares no IOException, so one from the buffer is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NODE ").append(attr);
		sb.append("\nlisten ").append(listen);
		for (String link : outer) {
			sb.append("\n\t").append(link);
		}
		return sb.toString();
	}
}
