package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.IPUtil;
import valvadex.util.IntKeyLinkedMap;

/**
 * The outgoing connections of this process by remote address and port: how often each was made,
 * and the service and transaction of the last connect (0 for one made outside a transaction). The
 * least recently used address goes when the table is full. A connect to an address marked with
 * stackOrder (the control command on sockets) keeps the connecting thread's stack in the entry; a
 * connect to stacklog_socket_port writes it to the agent's log.
 */
public class SocketTable {

	public static class Info {
		public final byte[] ip;
		public final int port;
		public int count;
		public int service;
		public long txid;
		public long firstTime;
		public long lastTime;
		public boolean stackOrder;
		public String stack;

		Info(byte[] ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		public String getAddress() {
			return (ip == null ? "?" : IPUtil.toString(ip)) + ":" + port;
		}
	}

	private static final Configure conf = Configure.getInstance();
	/**
	 * At most 1000 addresses are kept.
	 */
	private static final IntKeyLinkedMap<Info> table = new IntKeyLinkedMap<Info>().setMax(1000);

	public static void add(byte[] ip, int port, int serviceHash, long txid) {
		int key = key(ip, port);
		Info info;
		synchronized (table) {
			info = table.get(key);
			if (info == null) {
				info = new Info(ip, port);
				// firstTime is set only when the entry is created.
				info.firstTime = System.currentTimeMillis();
			}
			// putLast also moves an existing entry to the end, so the least recently connected
			// address sits first.
			table.putLast(key, info);
			info.count++;
			info.service = serviceHash;
			info.txid = txid;
			info.lastTime = System.currentTimeMillis();
		}
		// The stack is built outside the lock, so other connects are not held up by it.
		if (info.stackOrder) {
			info.stack = stack();
		}
		// A port of 0 or less turns the connect log off.
		if (conf.stacklog_socket_port > 0 && port == conf.stacklog_socket_port) {
			Logger.println("A180", "socket connect " + info.getAddress() + "\n" + stack());
		}
	}

	/**
	 * The entry of an address, or null when no connect to it was seen.
	 */
	public static Info get(byte[] ip, int port) {
		return table.get(key(ip, port));
	}

	/**
	 * The entries, least recently connected first.
	 */
	public static Enumeration<Info> values() {
		return table.values();
	}

	static int key(byte[] ip, int port) {
		int h = port;
		if (ip != null) {
			for (int i = 0; i < ip.length; i++) {
				h = h * 31 + ip[i];
			}
		}
		return h;
	}

	/**
	 * The calling thread's stack, without the frames of the agent and of getStackTrace itself.
	 */
	private static String stack() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < st.length; i++) {
			String c = st[i].getClassName();
			// Skips the agent's own frames and the Thread.getStackTrace frame at index 0.
			if (c.startsWith("valvadex.agent.") || (i == 0 && c.equals(Thread.class.getName())))
				continue;
			sb.append("\tat ").append(st[i]).append('\n');
		}
		return sb.toString();
	}
}
