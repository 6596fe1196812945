package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;

/**
 * The java.sql side of the SQL tracer. Below Java 9 the agent uses it from the boot class path;
 * from Java 9 on, valvadex.tracer.sql.jar holds a copy of it (with WrResultSet and DBSidUtil)
 * under valvadex.xtra.sql.SqlTrace, defined by a loader that sees java.sql.
 * It must stay usable on the boot class path of Java 9 and later, where SqlTraceFactory makes one
 * in any case and TraceSQL uses it until the module is loaded: no java.sql type in its fields, no
 * catch of a java.sql exception, and every method catches the NoClassDefFoundError of java.sql.
 */
public class SqlTrace implements ISqlTrace {

	/**
	 * Connections are not wrapped: their statements are traced by the driver hooks.
	 */
	public Object wrapConnection(Object conn, int dbc, int urlhash) {
		// Returned unchanged, so callers always get the same object back.
		return conn;
	}

	public Object wrapResultSet(Object rs, int sqlhash, int dbc) {
		try {
			// A result set is never wrapped twice; java.sql missing, or anything thrown, leaves rs
			// as it came.
			if (rs instanceof ResultSet && (rs instanceof WrResultSet) == false)
				return new WrResultSet((ResultSet) rs, sqlhash, dbc);
		} catch (Throwable t) {
		}
		return rs;
	}

	public int getUrlHashFromStatement(Object statement, TextValue conName) {
		try {
			// Not a Statement, a driver error or java.sql missing: all give the hash of "unknown",
			// never 0.
			return getUrlHash(((Statement) statement).getConnection(), conName);
		} catch (Throwable t) {
			return JdbcUrls.getURLHashDummy("unknown");
		}
	}

	public int getUrlHashFromStatement(Object statement) {
		return getUrlHashFromStatement(statement, null);
	}

	public int getURLHashFromConnection(String poolClassName, Object con) {
		try {
			return getUrlHash((Connection) con, null);
		} catch (Throwable t) {
			// The pool class name stands for the URL when the connection cannot tell it.
			return JdbcUrls.getURLHashDummy(poolClassName == null ? "unknown" : poolClassName);
		}
	}

	public int getHashKey(Object con) {
		// The same key JdbcUrls uses in its map.
		return System.identityHashCode(con);
	}

	public SID getConnectionSid(Object con) {
		try {
			if (con instanceof Connection)
				return DBSidUtil.getSid((Connection) con);
		} catch (Throwable t) {
		}
		return null;
	}

	public String getDBType(Object con) {
		try {
			if (con instanceof Connection)
				return DBSidUtil.getDBType((Connection) con);
		} catch (Throwable t) {
		}
		// Empty string, not null, when the type cannot be found.
		return "";
	}

	public int getErrorCode(Throwable thr) {
		try {
			if (thr instanceof SQLException)
				return ((SQLException) thr).getErrorCode();
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * The URL is read from the connection's metadata once per connection.
	 */
	private int getUrlHash(Connection c, TextValue conName) throws SQLException {
		// The cached hash first; getMetaData().getURL() is asked only while the connection has no
		// entry.
		int hash = JdbcUrls.getHash(c);
		if (hash == 0) {
			hash = JdbcUrls.getURLHash(c.getMetaData().getURL());
			JdbcUrls.putHash(c, hash);
		}
		if (conName != null)
			conName.value = DataTextAgent.DbcUrlMap.get(hash);
		return hash;
	}
}
