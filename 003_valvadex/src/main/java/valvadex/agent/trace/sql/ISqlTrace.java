package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

/**
 * What the SQL tracer needs from java.sql objects, which it only holds as Object: java.sql is
 * not visible from the boot class path on Java 9 and later, so the implementation is loaded
 * from its own module there (SqlTraceFactory).
 */
public interface ISqlTrace {

	Object wrapConnection(Object conn, int dbc, int urlhash);

	/**
	 * A ResultSet that reports its fetch (rows and time) when it is read to the end or closed.
	 */
	Object wrapResultSet(Object rs, int sqlhash, int dbc);

	/**
	 * The hash of the URL of the statement's connection (registered as DBC text); conName, when
	 * not null, receives the URL.
	 */
	int getUrlHashFromStatement(Object statement, TextValue conName);

	/**
	 * TraceSQL.dbc calls this form only when jdbc_url_enabled is on, and keeps the result on the
	 * prepared statement's entry.
	 */
	int getUrlHashFromStatement(Object statement);

	/**
	 * The hash of the connection's URL, or of the pool class name when the URL cannot be read.
	 */
	int getURLHashFromConnection(String poolClassName, Object con);

	/**
	 * The key a connection is kept under in the open-connection (leak) map.
	 */
	int getHashKey(Object con);

	/**
	 * TraceSQL.dbcOpenEnd stores the result in ctx.db_sid. dbcClose sets that to null when the
	 * same connection is closed.
	 */
	SID getConnectionSid(Object con);

	String getDBType(Object con);

	/**
	 * The vendor error code of a SQLException, 0 for any other Throwable.
	 */
	int getErrorCode(Throwable thr);
}
