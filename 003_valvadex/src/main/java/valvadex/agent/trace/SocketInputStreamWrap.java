/*
 * Forwards every call to the socket's own stream; only the single-byte and ranged reads catch a
 * SocketTimeoutException, pass it to timeout and rethrow it, and the array read goes through the
 * ranged one. Outside a transaction nothing is recorded.
 */
package valvadex.agent.trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * The input stream of a socket, handed out by Socket.getInputStream when
 * trace_socket_timeout_enabled. A read that times out inside a transaction leaves a
 * "SocketReadTimeout" message step with the address and the timeout, and a remote access error
 * line; the exception goes on to the caller unchanged.
 */
public class SocketInputStreamWrap extends InputStream {
	private static final String READ_TIMEOUT = "SocketReadTimeout";
	private static final int READ_TIMEOUT_HASH = HashUtil.hash(READ_TIMEOUT);
	/**
	 * Set after the first recorded timeout, so the READ_TIMEOUT text is added to
	 * DataTextAgent.MESSAGE then rather than on every timeout.
	 */
	private static volatile boolean registered;

	private final InputStream in;
	private final Socket sock;

	public SocketInputStreamWrap(InputStream in, Socket sock) {
		this.in = in;
		this.sock = sock;
	}

	public int read() throws IOException {
		try {
			return in.read();
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	public int read(byte[] b) throws IOException {
		// Delegating to the ranged read means a timeout here is recorded too.
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return in.read(b, off, len);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	public void reset() throws IOException {
		in.reset();
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	private void timeout(SocketTimeoutException e) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		// Any Throwable is swallowed so that recording can never replace the
		// SocketTimeoutException the caller receives.
		try {
			if (registered == false) {
				DataTextAgent.MESSAGE.add(READ_TIMEOUT_HASH, READ_TIMEOUT);
				registered = true;
			}
			InetAddress addr = sock.getInetAddress();
			// An unconnected socket gives a null address: ip stays null and the description starts
			// with "?".
			byte[] ip = addr == null ? null : addr.getAddress();
			int port = sock.getPort();

			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = READ_TIMEOUT_HASH;
			step.desc = (addr == null ? "?" : addr.getHostAddress()) + ":" + port + " timeout=" + sock.getSoTimeout()
					+ "ms";
			ctx.profile.add(step);
			LogSinkRemoteAccessStatus.socketError("timeout", ip, port, e.getMessage());
		} catch (Throwable t) {
		}
	}
}
