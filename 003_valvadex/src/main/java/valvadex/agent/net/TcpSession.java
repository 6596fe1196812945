package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.agent.data.DataTextAgent;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * The connection to the collection server (frames: see Sender). Once Configure.TCP_SESSION_ALLOWED
 * is set it connects, settles the agent's identity from the local address, says hello and reads
 * the server's frames until the connection drops; then it connects again, to the next host.
 * TcpRequestMgr writes the agent's packs through send().
 */
public class TcpSession extends Thread {
	private static TcpSession instance;

	public static final synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/** Pause after a failed connect or a dropped connection. */
	static long RETRY_INTERVAL = 1000;

	/** The local port of the current connection, 0 while there is none. */
	public static volatile int connection_localport;
	/**
	 * Set by open and receive, read by getLastRecvTime on other threads.
	 */
	private static volatile long lastRecvTime;

	/**
	 * Ms since the server last sent a frame, or since the connection was made; 0 before the first
	 * connection.
	 */
	public static long getLastRecvTime() {
		long t = lastRecvTime;
		// E.g. last frame at 10000 ms, now 12500 ms: 2500.
		return t == 0 ? 0 : System.currentTimeMillis() - t;
	}

	private final Object lock = new Object();
	// guarded by lock: out is set while a connection is open
	private Socket socket;
	private DataOutputStream out;
	/**
	 * Guarded by lock: finished attempts, successful or not; waitForConnection waits for it to
	 * change.
	 */
	private int attempts;

	private final Object idLock = new Object();
	private boolean identified;

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			// Until sessions are allowed, polls every 100 ms without connecting.
			if (Configure.TCP_SESSION_ALLOWED == false) {
				ThreadUtil.sleep(100);
				continue;
			}
			// A new socket per attempt, as a closed socket cannot connect again.
			Socket s = new Socket();
			try {
				String host;
				int port;
				if (conf.kube_agent_connect_enabled) {
					host = conf.master_agent_host;
					port = conf.master_agent_port;
				} else {
					host = conf.getValvadexServerHost();
					port = conf.valvadex_server_port;
				}
				s.connect(new InetSocketAddress(host, port), conf.tcp_connection_timeout);
				// The read timeout only wakes receive, which treats it as a quiet server, not as a
				// failure.
				s.setSoTimeout(conf.tcp_so_timeout);
				// Frames are flushed one by one; Nagle's algorithm would hold small ones back.
				s.setTcpNoDelay(true);
				open(s);
				Logger.println("A232", "connected to " + host + ":" + port + " local port " + s.getLocalPort());
				receive(new DataInputStream(new BufferedInputStream(s.getInputStream())), conf);
			} catch (Throwable t) {
				Logger.println("A233", 10, "session: " + t);
			} finally {
				// close runs before attempts is raised, so a waiter woken by the count already
				// sees out cleared.
				close(s);
				synchronized (lock) {
					// Raised at the end of every attempt, failed or not, so waitForConnection
					// stops waiting.
					attempts++;
					lock.notifyAll();
				}
			}
			ThreadUtil.sleep(RETRY_INTERVAL);
		}
	}

	private void open(Socket s) throws IOException {
		InetAddress local = s.getLocalAddress();
		// The identity is settled from the address this connection leaves by, before hello carries
		// it.
		identify(local.getHostAddress(), macHash(local));
		SecurityMaster secu = SecurityMaster.getInstance();

		DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		// Hello is written before out is published, so no pack can go ahead of it on this
		// connection.
		Sender.write(o, Sender.HELLO, DataOutputX.toBytes(hello(secu)));
		synchronized (lock) {
			socket = s;
			out = o;
			connection_localport = s.getLocalPort();
			// The clock starts at connect, so getLastRecvTime counts from here until the server
			// first speaks.
			lastRecvTime = System.currentTimeMillis();
			// Wakes awaitConnected and waitForConnection.
			lock.notifyAll();
		}
		// The server may be a new one, or have lost what it knew: every text goes again.
		DataTextAgent texts = DataTextAgent.getInstance();
		texts.reset();
		// The agent's own name goes first into the fresh set.
		texts.add(TextPack.ONAME, secu.OID, secu.ONAME);
	}

	private ParamPack hello(SecurityMaster secu) {
		Configure conf = Configure.getInstance();
		ParamPack p = new ParamPack();
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();
		p.put("oname", secu.ONAME);
		p.put("ip", System.getProperty("valvadex.ip"));
		p.put("pid", SysJMX.getProcessPID());
		p.put("version", Version.getFullVersion());
		if (conf.OKIND_NAME != null)
			p.put("okind", conf.OKIND_NAME);
		if (conf.ONODE_NAME != null)
			p.put("onode", conf.ONODE_NAME);
		return p;
	}

	private void identify(String ip, int mac) {
		// idLock lets waitForConnection test identified and decide without racing a connection
		// doing the same.
		synchronized (idLock) {
			SecurityMaster.getInstance().decideAgentOnameOid(ip, mac);
			identified = true;
		}
	}

	private static int macHash(InetAddress addr) {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			// 0 when the interface or its hardware address cannot be found.
			return mac == null ? 0 : HashUtil.hash(mac);
		} catch (Exception e) {
			return 0;
		}
	}

	private void receive(DataInputStream in, Configure conf) throws IOException {
		while (true) {
			int b0;
			try {
				// Only the wait for a frame's first byte may time out harmlessly; a timeout inside
				// a frame ends the session.
				b0 = in.read();
			} catch (SocketTimeoutException e) {
				// a quiet server is no error: the session lives while the agent can write
				continue;
			}
			if (b0 < 0)
				throw new EOFException("closed by the server");
			// Big-endian int as writeInt wrote it, rebuilt from the byte already read. E.g. 00 00
			// 01 00 gives 256.
			int len = (b0 << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
			byte kind = in.readByte();
			// Checked before allocating: a negative or oversized length ends the session instead
			// of creating an array of that size.
			if (len < 0 || len > conf.net_send_max_bytes)
				throw new IOException("bad frame length " + len);
			byte[] body = new byte[len];
			in.readFully(body);
			lastRecvTime = System.currentTimeMillis();

			switch (kind) {
			case Sender.PACK:
				// Only PACK frames are decrypted; NET_KEY bodies go to updateNetCypherKey as they
				// came.
				body = CypherConf.cypher.decrypt(body, 0, body.length);
				Pack p = new DataInputX(body).readPack();
				ControlHandler.getInstance().add(p);
				break;
			case Sender.NET_KEY:
				CypherConf.updateNetCypherKey(body);
				break;
			// The body is already read, so an unknown kind is skipped and framing stays in step.
			default:
				Logger.println("A234", 10, "unknown frame kind " + kind);
			}
		}
	}

	private void close(Socket s) {
		synchronized (lock) {
			// Clears the fields only if they still hold this socket, so closing an old one never
			// drops a newer connection.
			if (socket == s) {
				socket = null;
				out = null;
				connection_localport = 0;
			}
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes one frame (a hidden one from a copy, as hide works in place and the frame may be
	 * written again after a reconnect); false when there is no connection or the write failed, in which case the
	 * connection is closed and the session connects again.
	 */
	boolean send(byte kind, byte[] pack) {
		Socket broken;
		synchronized (lock) {
			if (out == null)
				return false;
			try {
				byte[] body = kind == Sender.PACK_HIDE ? CypherConf.cypher.hide(pack.clone()) : CypherConf.cypher.encrypt(pack);
				Sender.write(out, kind, body);
				return true;
			} catch (IOException e) {
				Logger.println("A235", 10, "send: " + e);
				// Closing the socket also ends the blocked read in run, which then connects again.
				broken = socket;
			}
		}
		close(broken);
		return false;
	}

	/**
	 * Waits at most ms for a connection; true when there is one.
	 */
	boolean awaitConnected(long ms) {
		synchronized (lock) {
			// Waits once; an early wake-up returns whatever the state is then.
			if (out == null) {
				try {
					lock.wait(ms);
				} catch (InterruptedException e) {
				}
			}
			return out != null;
		}
	}

	/**
	 * Waits until the session is connected or its current attempt failed, at most
	 * tcp_connection_timeout plus a second, so a boot without a server goes on. Without a
	 * connection the identity is settled from the local host's address.
	 */
	public void waitForConnection() {
		long end = System.currentTimeMillis() + Configure.getInstance().tcp_connection_timeout + 1000;
		synchronized (lock) {
			// Counts from the attempt in progress, so its failure ends the wait without waiting
			// for a second try.
			int start = attempts;
			while (out == null && attempts == start) {
				long w = end - System.currentTimeMillis();
				if (w <= 0)
					break;
				try {
					lock.wait(w);
				} catch (InterruptedException e) {
				}
			}
		}
		synchronized (idLock) {
			// Only when no connection has identified the agent yet; each later connection settles
			// it again from its own address.
			if (identified == false) {
				String ip;
				try {
					ip = InetAddress.getLocalHost().getHostAddress();
				} catch (Exception e) {
					// The loopback address when the local host cannot be resolved.
					ip = "127.0.0.1";
				}
				// mac 0: no network interface is looked up on this path.
				identify(ip, 0);
			}
		}
	}
}
