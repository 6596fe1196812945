/*
 * Gives wall-clock time, monotonic milliseconds and timestamp text from one shared DateTimeHelper.
 */
package valvadex.util;

public class DateUtil {
	public static final long MILLIS_PER_MINUTE = 60 * 1000L;

	/**
	 * Built once at class load in the then-default time zone, so a later change of the default
	 * zone does not reach it.
	 */
	public static DateTimeHelper helper = DateTimeHelper.getDateTimeHelper();

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	/**
	 * Monotonic milliseconds, for intervals only.
	 */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}

	public static String timestamp() {
		return helper.timestamp(System.currentTimeMillis());
	}

	public static String timestamp(long time) {
		return helper.timestamp(time);
	}
}
