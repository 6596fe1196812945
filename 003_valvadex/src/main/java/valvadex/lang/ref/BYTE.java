package valvadex.lang.ref;

/**
 * A mutable byte, for counters kept in maps and values handed back through an argument.
 */
public class BYTE {
	/**
	 * Starts at 0; the field is public, not volatile and has no locking.
	 */
	public byte value;
}
