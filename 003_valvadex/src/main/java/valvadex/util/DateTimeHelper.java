package valvadex.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date and time texts in one time zone, without SimpleDateFormat (so it is safe to share between
 * threads). The date part of the last day used is cached.
 */
public class DateTimeHelper {
	private static final long MILLIS_PER_DAY = 24L * 3600 * 1000;
	/**
	 * One helper per zone ID, shared by all callers.
	 */
	private static final Map<String, DateTimeHelper> helpers = new HashMap<String, DateTimeHelper>();

	public static DateTimeHelper getDateTimeHelper() {
		return getDateTimeHelper(TimeZone.getDefault());
	}

	public static synchronized DateTimeHelper getDateTimeHelper(TimeZone tz) {
		DateTimeHelper h = helpers.get(tz.getID());
		if (h == null) {
			h = new DateTimeHelper(tz);
			helpers.put(tz.getID(), h);
		}
		return h;
	}

	private final TimeZone timezone;

	private static class Day {
		final long unit;
		final String yyyymmdd;

		Day(long unit, String yyyymmdd) {
			this.unit = unit;
			this.yyyymmdd = yyyymmdd;
		}
	}

	/**
	 * The unit and the text travel in one immutable object, so a reader never sees one without the
	 * other; two threads may both rebuild it, which is harmless.
	 */
	private volatile Day lastDay;

	private DateTimeHelper(TimeZone tz) {
		// A TimeZone is mutable, so this keeps its own copy.
		this.timezone = (TimeZone) tz.clone();
	}

	private long local(long time) {
		// The offset at that instant, so summer time is included.
		return time + timezone.getOffset(time);
	}

	/**
	 * The number of the local day (days since 1970-01-01 in this zone); it changes at midnight.
	 */
	public long getDateUnit() {
		return getDateUnit(System.currentTimeMillis());
	}

	private long getDateUnit(long time) {
		// floorDiv so an instant before 1970 falls on day -1, not 0.
		return Math.floorDiv(local(time), MILLIS_PER_DAY);
	}

	private Day getDay(long time) {
		long unit = getDateUnit(time);
		Day d = lastDay;
		// Rebuilding happens once per day change, or whenever callers alternate between days.
		if (d == null || d.unit != unit) {
			Calendar c = Calendar.getInstance(timezone);
			c.setTimeInMillis(time);
			StringBuilder sb = new StringBuilder(8);
			sb.append(c.get(Calendar.YEAR));
			pad2(sb, c.get(Calendar.MONTH) + 1);
			pad2(sb, c.get(Calendar.DAY_OF_MONTH));
			d = new Day(unit, sb.toString());
			lastDay = d;
		}
		return d;
	}

	/** yyyyMMdd */
	public String yyyymmdd(long time) {
		return getDay(time).yyyymmdd;
	}

	/**
	 * Local midnight of a yyyyMMdd text; 0 when the text is not such a date.
	 */
	public long yyyymmdd(String date) {
		if (date == null || date.length() != 8)
			return 0;
		try {
			int y = Integer.parseInt(date.substring(0, 4));
			int m = Integer.parseInt(date.substring(4, 6));
			int d = Integer.parseInt(date.substring(6, 8));
			Calendar c = Calendar.getInstance(timezone);
			c.clear();
			c.set(y, m - 1, d);
			return c.getTimeInMillis();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** yyyyMMdd HH:mm:ss */
	public String datetime(long time) {
		return append(new StringBuilder(17), time, false).toString();
	}

	/** yyyyMMdd HH:mm:ss.SSS */
	public String timestamp(long time) {
		return append(new StringBuilder(21), time, true).toString();
	}

	private StringBuilder append(StringBuilder sb, long time, boolean millis) {
		// Milliseconds into the local day; e.g. 45296789 prints as 12:34:56.789.
		long ms = Math.floorMod(local(time), MILLIS_PER_DAY);
		sb.append(getDay(time).yyyymmdd).append(' ');
		pad2(sb, (int) (ms / 3600000L));
		sb.append(':');
		pad2(sb, (int) (ms / 60000L % 60));
		sb.append(':');
		pad2(sb, (int) (ms / 1000L % 60));
		if (millis) {
			int x = (int) (ms % 1000);
			sb.append('.');
			// With the extra '0', 5 ms prints as "005" and 50 ms as "050".
			if (x < 100)
				sb.append('0');
			pad2(sb, x);
		}
		return sb;
	}

	private static void pad2(StringBuilder sb, int v) {
		if (v < 10)
			sb.append('0');
		sb.append(v);
	}

	/**
	 * The same local time moved by delta months (-1 is one month ago).
	 */
	public long getMonth(long time, int delta) {
		Calendar c = Calendar.getInstance(timezone);
		c.setTimeInMillis(time);
		// Calendar clamps the day, e.g. March 31 minus one month gives the last day of February.
		c.add(Calendar.MONTH, delta);
		return c.getTimeInMillis();
	}
}
