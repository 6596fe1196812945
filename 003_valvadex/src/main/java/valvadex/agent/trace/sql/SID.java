package valvadex.agent.trace.sql;

/**
 * The database session of a connection (DBSidUtil): sid, and serial# on Oracle. An empty SID
 * (both 0) stands for a connection whose session could not be read.
 */
public class SID {
	/**
	 * Both fields are public and set after construction, so a new SID starts empty.
	 */
	public long sid;
	public long serial;
}
