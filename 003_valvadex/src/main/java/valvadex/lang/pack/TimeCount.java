package valvadex.lang.pack;

/**
 * Count, errors and summed time of one key of a general stat table.
 */
public class TimeCount {
	/**
	 * Only plain fields: callers add to them directly, with no locking.
	 */
	public int count;
	public int error;
	public long time;
}
