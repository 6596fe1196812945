/*
 * Reads the network cipher keys from a byte message and rebuilds the shared cypher from them.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {
	public static long LICENSE_HASH64 = 0;

	public static int TRANSFER_KEY;
	public static byte[] SECURE_KEY;
	public static int HIDE_KEY;
	public static int PUBLIC_IP;
	public static Cypher cypher = Cypher.dummy;
	
	public static void updateNetCypherKey(byte[] data) {
		try {
			Configure conf = Configure.getInstance();
			// The message is read as an int transfer key, a blob secure key, an int hide key and
			// an optional trailing int for PUBLIC_IP, after decryption when cypher_level is above
			// zero.
			if (conf.cypher_level > 0) {
				data = SecurityMaster.getInstance().cypher.decrypt(data, 0, data.length);
			}
			DataInputX in = new DataInputX(data);
			CypherConf.TRANSFER_KEY = in.readInt();
			CypherConf.SECURE_KEY = in.readBlob();
			CypherConf.HIDE_KEY = in.readInt();
			if (in.available() > 0) {
				CypherConf.PUBLIC_IP = in.readInt();
			}
			cypher = new Cypher(CypherConf.SECURE_KEY, CypherConf.HIDE_KEY);
		} catch (Exception e) {
			cypher = Cypher.dummy;
			Logger.println("A213", 10, e.getMessage());
		}
	}
}
