package valvadex.agent.jdbc;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

/**
 * Connection URLs as the SQL steps name them (the dbc of a step), registered as DBC texts, and
 * the URL hash found for a connection or pool object, kept by the object's identity so that the
 * driver is asked once. It holds no java.sql type: both SqlTrace paths share this one copy from
 * the boot class path.
 */
public class JdbcUrls {

	/**
	 * The size is read once at class load; a later change of sql_dbc_hash_max does not resize the
	 * map.
	 */
	private static IntIntLinkedMap hashByObject = new IntIntLinkedMap()
			.setMax(Configure.getInstance().sql_dbc_hash_max);

	/**
	 * The hash of the URL without its properties (from the first '?' or ';', where user names and
	 * passwords go), registered with its text.
	 */
	public static int getURLHash(String url) {
		if (url == null)
			return getURLHashDummy("unknown");
		String u = url;
		int x = u.indexOf('?');
		// A separator at position 0 is not cut, so the URL never shrinks to nothing. E.g.
		// "jdbc:h2:mem:db;USER=a" gives "jdbc:h2:mem:db".
		if (x > 0)
			u = u.substring(0, x);
		x = u.indexOf(';');
		if (x > 0)
			u = u.substring(0, x);
		return getURLHashDummy(u);
	}

	/**
	 * The hash of a name that stands for a URL ("unknown", a pool class), registered as is.
	 */
	public static int getURLHashDummy(String name) {
		int hash = HashUtil.hash(name);
		// Registered every time, so the text is queued again after the dictionary was reset.
		DataTextAgent.dbc(hash, name);
		return hash;
	}

	/**
	 * The URL hash kept for the object, 0 when there is none.
	 */
	public static int getHash(Object o) {
		// 0 means no entry, which is why putHash never stores a 0 hash.
		return o == null ? 0 : hashByObject.get(System.identityHashCode(o));
	}

	public static void putHash(Object o, int urlHash) {
		if (o != null && urlHash != 0)
			hashByObject.put(System.identityHashCode(o), urlHash);
	}
}
