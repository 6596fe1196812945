package valvadex.agent.net;

import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.lang.pack.AbstractPack;

/**
 * The frames of the session with the collection server: an int length, a byte kind and that many
 * bytes. A HELLO (agent, once per connection) holds a plain ParamPack with the agent's identity;
 * a PACK holds a pack as DataOutputX.writePack wrote it, passed through CypherConf.cypher.encrypt
 * (the padding encrypt may add is never read, as a pack knows its own end); a PACK_HIDE holds a
 * reply to a control request, passed through CypherConf.cypher.hide; a NET_KEY (server) holds the
 * session key blob for CypherConf.updateNetCypherKey. The server's PACK frames are decrypted the
 * same way.
 */
public class Sender {
	/**
	 * Frame kinds on the wire; the server must use the same byte values.
	 */
	public static final byte HELLO = 0;
	public static final byte PACK = 1;
	public static final byte PACK_HIDE = 2;
	public static final byte NET_KEY = 3;

	public static void write(DataOutputStream out, byte kind, byte[] body) throws IOException {
		// The length counts the body only; the reader takes the int, then the kind byte, then that
		// many bytes.
		out.writeInt(body.length);
		out.writeByte(kind);
		out.write(body);
		// Flushed per frame because the stream is buffered and a pack must not wait for the next
		// one.
		out.flush();
	}

	/**
	 * Logs a pack dropped for reaching net_send_max_bytes; the pack itself is named only by its
	 * class and time, since its fields may be what made it large.
	 */
	public static void log(AbstractPack p, int byteLen) {
		Logger.println("A231", 10, "pack over net_send_max_bytes dropped: " + p.getClass().getSimpleName()
				+ " type=" + p.getPackType() + " time=" + p.time + " bytes=" + byteLen);
	}
}
