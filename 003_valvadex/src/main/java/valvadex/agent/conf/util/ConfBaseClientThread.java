/*
 * Runs one daemon thread that, every 30 seconds, either fetches the base configuration over TCP
 * and hands it to BaseConfig.update, or clears the base when confbase_enabled is off. getInstance
 * creates and starts the thread on its first call and returns the same instance afterwards. Each
 * fetch opens a new socket, sends the id line, reads until end of stream and parses the bytes as
 * properties.
 */
package valvadex.agent.conf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Fetches the base configuration from confbase_host:confbase_port into BaseConfig.
 * Protocol: the client sends its confbase_id and a newline (UTF-8); the server answers with the
 * bytes of a properties file and closes the connection.
 */
public class ConfBaseClientThread extends Thread {

	/**
	 * The pause after every round, whether the fetch succeeded, failed or was skipped.
	 */
	private static final long INTERVAL = 30000;
	/**
	 * The size check runs after each chunk is written, so reading stops once the body passes 1
	 * MiB, with at most one 4096-byte chunk buffered beyond the limit.
	 */
	private static final int MAX_BYTES = 1024 * 1024;

	private static ConfBaseClientThread instance;

	public static synchronized ConfBaseClientThread getInstance() {
		if (instance == null) {
			instance = new ConfBaseClientThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private ConfBaseClientThread() {
	}

	public void run() {
		while (true) {
			// Configure is fetched again each round, so a new host, port, id or timeout takes
			// effect from the next fetch.
			Configure conf = Configure.getInstance();
			if (conf.confbase_enabled) {
				try {
					BaseConfig.update(fetch(conf.confbase_host, conf.confbase_port, conf.confbase_id,
							conf.tcp_connection_timeout, conf.tcp_so_timeout));
				} catch (Throwable t) {
					// the last base fetched stays in use
					Logger.println("ConfBase", 60, conf.confbase_host + ":" + conf.confbase_port + " " + t);
				}
			} else {
				// BaseConfig.update returns early when no base is held, so this call does not move
				// filetime on every round while the feature stays off.
				BaseConfig.update(null);
			}
			ThreadUtil.sleep(INTERVAL);
		}
	}

	static Properties fetch(String host, int port, String id, int connectTimeout, int readTimeout) throws IOException {
		if (StringUtil.isEmpty(host))
			throw new IOException("confbase_host is not set");
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			socket.setSoTimeout(readTimeout);
			OutputStream out = socket.getOutputStream();
			// A null id is sent as an empty line.
			out.write(((id == null ? "" : id) + "\n").getBytes("UTF-8"));
			out.flush();

			InputStream in = socket.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int n;
			// The loop ends when read returns -1 at end of stream. A blocking read into a
			// non-empty buffer does not return 0.
			while ((n = in.read(buff)) > 0) {
				body.write(buff, 0, n);
				if (body.size() > MAX_BYTES)
					throw new IOException("base configuration over " + MAX_BYTES + " bytes");
			}
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(body.toByteArray()));
			return p;
		} finally {
			// Closing in finally releases the socket on every path, including a timeout and the
			// size limit.
			socket.close();
		}
	}
}
