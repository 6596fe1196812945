package valvadex.lang.ref;

/**
 * A mutable long, for counters kept in maps and values handed back through an argument.
 */
public class LONG {
	/**
	 * Starts at 0; the field is public, not volatile and has no locking.
	 */
	public long value;
}
