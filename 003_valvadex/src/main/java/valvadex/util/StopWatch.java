package valvadex.util;

/**
 * Measures the milliseconds since it was created.
 */
public class StopWatch {
	/**
	 * nanoTime is used so that wall-clock changes do not move the result.
	 */
	private long stime = System.nanoTime();

	public long getTime() {
		return (System.nanoTime() - stime) / 1000000L;
	}
}
