/*
 * Finds and caches the database session id for a JDBC connection. The connection is identified by
 * a hash obtained through nativeSQL with the AsmSQL marker and looked up in a map of at most 1000
 * entries. On a miss, and only when the thread has a trace context, a query chosen by database
 * type is run and its result is cached. Unsupported types and failed queries cache an empty SID,
 * so each hash is queried once.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.agent.trace.sql.SID;
import valvadex.util.IntKeyLinkedMap;

class DBSidUtil {
	private static String oracle = "SELECT SID, SERIAL# FROM GV$SESSION WHERE sid=(select sid from v$mystat where rownum=1)";
	private static String pgsql = "select pg_backend_pid()";
	private static String mysql = "SELECT CONNECTION_ID()";
	private static String aws_mysql = "SELECT CONNECTION_ID()";

	public static String fake = "select sid";

	static IntKeyLinkedMap<SID> hashTable = new IntKeyLinkedMap<SID>().setMax(1000);

	/**
	 * Returns null for hash 0, no trace context, an unsupported type, no row, or an error; a
	 * cached empty SID is returned as it is.
	 */
	static SID getSid(Connection c) {
		int conHash = getNativeHash(c);
		if (conHash == 0)
			return null;
		SID conSid = hashTable.get(conHash);
		if (conSid != null)
			return conSid;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// Set only while the query runs, and cleared in the outer finally.
			ctx.jdbc_stmt_loading_sid = true;
			try {
				int dbtype = getNativeDBType(c);
				String sql4sid = getSqlForSid(dbtype);

				if (sql4sid == null) {
					// 1회만 호출되도록한다.
					hashTable.put(conHash, new SID());
					return null;
				}

				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = c.createStatement();
					rs = stmt.executeQuery(sql4sid);
					if (rs.next()) {
						SID sid = new SID();
						sid.sid = rs.getLong(1);
						// The reference comparison holds because getSqlForSid returns the oracle
						// field itself; only that query has a serial column.
						if (oracle == sql4sid) {
							sid.serial = rs.getLong(2);
						}
						hashTable.put(conHash, sid);
						return sid;
					}
				} catch (SQLException se) {
					if (ConfDBC.debug_dbc_sid_enabled) {
						long now = System.currentTimeMillis();
						// Debug logging is throttled to once per 5 seconds through the shared
						// last_log.
						if (now - last_log > 5000) {
							last_log = now;
							Logger.println(sql4sid, se);
						}
					}
					// 1회만 한다.
					hashTable.put(conHash, new SID());
				} finally {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				}

			} catch (Exception e) {
				if (ConfDBC.debug_dbc_sid_enabled) {
					long now = System.currentTimeMillis();
					if (now - last_log > 5000) {
						last_log = now;
						Logger.println(e.getMessage(), e);
					}
				}
			} finally {
				ctx.jdbc_stmt_loading_sid = false;
			}
		}
		return null;
	}

	static long last_log = 0;

	/**
	 * Returns 0 when the answer is null, is not a number, or the call fails.
	 */
	private static int getNativeDBType(Connection c) {
		try {
			String dbtype = c.nativeSQL(AsmSQL.valvadex_dbtype);
			if (dbtype == null)
				return 0;
			return Integer.parseInt(dbtype);
		} catch (Exception e) {
			return 0;
		}
	}

	private static int getNativeHash(Connection con) {
		try {
			String ok = con.nativeSQL(AsmSQL.valvadex);
			// The hash is read only when nativeSQL returns the AsmSQL.ok object itself, compared
			// by reference.
			if (AsmSQL.ok != ok) {
				return 0;
			}
			Integer h = AsmSQL.conMap.get();
			if (h == null)
				return 0;
			return h.intValue();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Unknown types give null, which getSid caches as an empty SID.
	 */
	private static String getSqlForSid(int dbtype) {
		switch (dbtype) {
		case DBType.ORACLE:
			return oracle;
		case DBType.POSTGRESQL:
			return pgsql;
		case DBType.MYSQL:
			return mysql;
		case DBType.FAKE:
			return fake;
		case DBType.AWS_MYSQL:
			return aws_mysql;
		}
		return null;
	}

	public static String getDBType(Connection conn) {
		return DBType.getString(getNativeDBType(conn));
	}
}
