package valvadex.lang.ref;

/**
 * A mutable int, for counters kept in maps and values handed back through an argument.
 */
public class INT {
	/**
	 * Starts at 0; the field is public, not volatile and has no locking.
	 */
	public int value;
}
