package valvadex.agent.asm.util;

/**
 * The channel between DBSidUtil and the hooked nativeSQL of the drivers' connection classes
 * (JDBCConnectionNativeCV). DBSidUtil passes one of the two marker strings, which the hook
 * recognises by identity, through whatever wrappers (pools, proxies) stand in front of the
 * driver's own connection:
 * valvadex - the hook puts the identity hash of the driver's connection in conMap and returns ok;
 * valvadex_dbtype - the hook returns the connection's DBType code as a String.
 */
public class AsmSQL {
	/**
	 * new String makes each marker a distinct object. SQL text with the same characters is a
	 * different object, so it never matches by ==.
	 */
	public static String valvadex = new String("valvadex:con");
	public static String valvadex_dbtype = new String("valvadex:dbtype");
	public static String ok = new String("valvadex:ok");

	/**
	 * The value is kept per thread, so the hash reaches the DBSidUtil call on the same thread.
	 */
	public static ThreadLocal<Integer> conMap = new ThreadLocal<Integer>();

	/**
	 * Called at the start of a hooked nativeSQL: the answer to a marker, or null for any other
	 * SQL, which the method then handles as before.
	 */
	public static String nativeSQL(Object con, String sql, int dbtype) {
		if (sql == valvadex) {
			conMap.set(Integer.valueOf(System.identityHashCode(con)));
			return ok;
		}
		if (sql == valvadex_dbtype) {
			// For example, a dbtype of 3 is returned as "3".
			return Integer.toString(dbtype);
		}
		return null;
	}
}
