package valvadex.agent.trace.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.jdbc.JdbcUrls;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.StringUtil;

/**
 * The SQL tracer the JDBC hooks call. A statement run in a transaction becomes a SqlStepX (its SQL
 * with the literals taken out, its connection's URL, elapsed time and error), the rows it fetched a
 * ResultSetStep, the opening of a connection a DBCStep. Statements and connections are held as
 * Object: what needs java.sql goes through isql.
 *
 * The SQL and bound values of a prepared statement are kept from its constructor and setters until
 * it runs, in a table by the statement's identity (cache_pstmt_size entries, the least recently run
 * dropped first). Every entry point swallows its own failures, so the hooked driver never sees one.
 */
public class TraceSQL {

	/**
	 * The field is not final, so another ISqlTrace can take its place. Every use of java.sql in
	 * this class goes through it.
	 */
	public static ISqlTrace isql = SqlTraceFactory.java8;

	private static Configure conf = Configure.getInstance();

	/** A statement run: the step, and the context it is made in. */
	static class SqlStat {
		final TraceContext ctx;
		final SqlStepX step;

		SqlStat(TraceContext ctx, SqlStepX step) {
			this.ctx = ctx;
			this.step = step;
		}
	}

	/** A connection being opened. */
	static class DbcStat {
		final TraceContext ctx;
		/**
		 * The open is timed from when dbcOpenStart makes this object.
		 */
		final long start = DateUtil.nanoToMillis();
		final String poolClass;
		final Object pool;
		final String url;

		DbcStat(TraceContext ctx, String poolClass, Object pool, String url) {
			this.ctx = ctx;
			this.poolClass = poolClass;
			this.pool = pool;
			this.url = url;
		}
	}

	/** An entry of a table by identity: it belongs to the object its reference still holds. */
	static class Entry {
		/**
		 * The reference is weak, so the tables do not keep statements or result sets alive.
		 */
		final WeakReference<Object> ref;

		Entry(Object o) {
			ref = new WeakReference<Object>(o);
		}
	}

	/** A prepared statement's SQL and bound values (index 1 at 0), or a statement's batch SQL. */
	static class Stmt extends Entry {
		String sql;
		String[] params;
		int dbc;

		Stmt(Object o) {
			super(o);
		}
	}

	/** A driver ResultSet read through the JDBCResultSetASM hooks. */
	static class Rs extends Entry {
		final int sqlhash;
		final int dbc;
		/**
		 * The fetch is timed from when the ResultSet was registered after its query.
		 */
		final long start = DateUtil.nanoToMillis();
		int count;
		boolean done;

		Rs(Object o, int sqlhash, int dbc) {
			super(o);
			this.sqlhash = sqlhash;
			this.dbc = dbc;
		}
	}

	/**
	 * Both tables take cache_pstmt_size entries and follow it when the configuration changes.
	 */
	private static IntKeyLinkedMap<Stmt> stmts = new IntKeyLinkedMap<Stmt>().setMax(conf.cache_pstmt_size);
	private static IntKeyLinkedMap<Rs> resultSets = new IntKeyLinkedMap<Rs>().setMax(conf.cache_pstmt_size);
	/** The result set a thread read last, so that next() does not look up the table every row. */
	private static ThreadLocal<Rs> lastRs = new ThreadLocal<Rs>();

	static {
		ConfObserver.add("TraceSQL", new Runnable() {
			public void run() {
				stmts.setMax(conf.cache_pstmt_size);
				resultSets.setMax(conf.cache_pstmt_size);
			}
		});
	}

	private static <T extends Entry> T lookup(IntKeyLinkedMap<T> table, Object o) {
		T e = table.get(System.identityHashCode(o));
		// Keys are identity hashes, which two live objects can share. The reference check makes
		// the other object miss instead of reading a foreign entry, and a collected object's entry
		// misses too.
		return e != null && e.ref.get() == o ? e : null;
	}

	private static Stmt stmtEntry(Object stmt) {
		Stmt s = lookup(stmts, stmt);
		if (s == null) {
			s = new Stmt(stmt);
			// A new entry is put under the statement's identity hash at the end that is dropped
			// last.
			stmts.putLast(System.identityHashCode(stmt), s);
		}
		return s;
	}

	// ---- SQL text and parameters

	/**
	 * The SQL with its string and number literals replaced by '?' (trace_sql_normalize_enabled),
	 * registered as text under its hash, and the literals taken out, joined by
	 * sql_param_separator.
	 */
	public static ParsedSql escapeLiteral(String sql) {
		// A null SQL becomes "unknown", so a hash and a text are still registered.
		if (sql == null)
			sql = "unknown";
		String text = sql;
		String literals = null;
		if (conf.trace_sql_normalize_enabled) {
			StringBuilder out = new StringBuilder(sql.length());
			StringBuilder lits = null;
			int n = sql.length();
			int i = 0;
			// With normalizing on, "select * from t where a = 'x''y' and b = 10" becomes "select *
			// from t where a = ? and b = ?". The literals 'x''y' and 10, quotes kept, are joined
			// by sql_param_separator.
			while (i < n) {
				char c = sql.charAt(i);
				int end = i + 1;
				boolean literal = false;
				if (c == '\'') {
					// '' inside a literal is a quote
					while (end < n && (sql.charAt(end) != '\'' || (end + 1 < n && sql.charAt(end + 1) == '\'')))
						end += sql.charAt(end) == '\'' ? 2 : 1;
					// The closing quote is part of the literal. An unclosed literal runs to the
					// end of the text.
					end = Math.min(end + 1, n);
					literal = true;
				} else if (c == '"' || c == '`') {
					while (end < n && sql.charAt(end) != c)
						end++;
					end = Math.min(end + 1, n);
				} else if (c == '-' && end < n && sql.charAt(end) == '-') {
					// A line comment is copied up to its newline.
					while (end < n && sql.charAt(end) != '\n')
						end++;
				} else if (c == '/' && end < n && sql.charAt(end) == '*') {
					int x = sql.indexOf("*/", end + 1);
					end = x < 0 ? n : x + 2;
				} else if (Character.isDigit(c) && (i == 0 || isWordPart(sql.charAt(i - 1)) == false)) {
					while (end < n && (Character.isDigit(sql.charAt(end)) || sql.charAt(end) == '.'))
						end++;
					literal = true;
				} else if (isWordPart(c)) {
					// Whole words, digits included, are copied, so the 1 of t1 is never a literal.
					while (end < n && isWordPart(sql.charAt(end)))
						end++;
				}
				if (literal) {
					out.append('?');
					if (lits == null)
						lits = new StringBuilder();
					else
						lits.append(conf.sql_param_separator);
					// Each literal is cut to trace_sql_param_length before it is kept.
					lits.append(StringUtil.limiting(sql.substring(i, end), ConfTrace.trace_sql_param_length));
				} else {
					out.append(sql, i, end);
				}
				i = end;
			}
			text = out.toString();
			literals = lits == null ? null : lits.toString();
		}
		// The hash is of the normalized text, so statements differing only in literals share one
		// hash and one registered text.
		int hash = HashUtil.hash(text);
		DataTextAgent.SQL.add(hash, text);
		return new ParsedSql(sqlType(text), hash, literals);
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '@' || c == '#';
	}

	/**
	 * The first letter of the statement's first word, upper case ('S' for select...).
	 */
	private static char sqlType(String sql) {
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (Character.isLetter(c))
				return Character.toUpperCase(c);
		}
		// The result is '?' when the text has no letter.
		return '?';
	}

	/**
	 * The bytes of a parameter text, encrypted with the parameter key; the XOR of the plain bytes
	 * goes into crc. null for no text. profile_sql_param_encoding chooses the charset and
	 * profile_sql_param_dump_enabled also writes the text to the agent's log.
	 */
	public static byte[] toParamBytes(String p, BYTE crc) {
		if (p == null || p.length() == 0)
			return null;
		// Modes 2 and 4 log the text, and 3 and 4 encode it with trace_sql_param_encoding. The
		// other modes, and an unknown charset, use the platform default.
		int mode = ConfTrace._sql_param_dump_mode;
		if (mode == 2 || mode == 4)
			Logger.println("A411", "SQL param: " + p);
		byte[] b = null;
		if (mode == 3 || mode == 4) {
			try {
				b = p.getBytes(ConfTrace.trace_sql_param_encoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		if (b == null)
			b = p.getBytes();
		// start passes one crc to the literals and to the bound values, so pcrc covers both.
		return ParamSecurity.encrypt(b, crc);
	}

	private static String toParamString(Object v) {
		if (v == null)
			return "null";
		if (v instanceof String)
			return "'" + StringUtil.limiting((String) v, ConfTrace.trace_sql_param_length) + "'";
		if (v instanceof Number || v instanceof Boolean || v instanceof Character || v instanceof java.util.Date
				|| v instanceof java.time.temporal.TemporalAccessor || v instanceof java.util.UUID || v instanceof Enum)
			return StringUtil.limiting(v.toString(), ConfTrace.trace_sql_param_length);
		if (v instanceof byte[])
			return "[bytes " + ((byte[]) v).length + "]";
		if (v instanceof InputStream || v instanceof Reader)
			return "[stream]";
		// Any other type is recorded by its class name only.
		return "[" + v.getClass().getName() + "]";
	}

	// ---- statements

	/**
	 * At the end of a statement's constructor: the SQL a prepared or callable statement is made
	 * with (null for a plain statement, or when the constructor has none, which keeps the SQL a
	 * constructor it called gave). A statement made in a transaction counts as open until it is
	 * closed (trace_stmt_leak_enabled).
	 */
	public static void stmtInit(Object stmt, String sql) {
		try {
			// A null SQL leaves the entry as it is, keeping the SQL an inner constructor already
			// gave.
			if (sql != null) {
				Stmt s = stmtEntry(stmt);
				s.sql = sql;
				// A new SQL drops the values and the URL hash held for the earlier SQL.
				s.params = null;
				s.dbc = 0;
			}
			if (conf.trace_stmt_leak_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					if (ctx.unclosedStmtMap == null)
						ctx.unclosedStmtMap = new IntKeyMap();
					// The key is the identity hash, the same one stmtClose removes.
					ctx.unclosedStmtMap.put(System.identityHashCode(stmt), openStack(conf.trace_stmt_leak_fullstack_enabled));
				}
			}
		} catch (Throwable t) {
			Logger.println("A412", 10, t);
		}
	}

	public static void stmtClose(Object stmt) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && ctx.unclosedStmtMap != null)
				ctx.unclosedStmtMap.remove(System.identityHashCode(stmt));
		} catch (Throwable t) {
			Logger.println("A412", 10, t);
		}
	}

	/**
	 * A value bound to a prepared statement (profile_sql_param_enabled); indexes above
	 * sql_param_max are not kept.
	 */
	public static void set(Object stmt, int idx, Object value) {
		// JDBC indexes start at 1. Indexes of 0 or less, and those above sql_param_max, are not
		// kept.
		if (ConfTrace.trace_sql_param_enabled == false || idx < 1 || idx > conf.sql_param_max)
			return;
		try {
			Stmt s = stmtEntry(stmt);
			String[] p = s.params;
			if (p == null || p.length < idx) {
				// The array grows to idx or to 8, whichever is more, so setting index 10 on 8
				// slots gives 10. Slots never set stay null.
				String[] np = new String[Math.max(idx, 8)];
				if (p != null)
					System.arraycopy(p, 0, np, 0, p.length);
				s.params = p = np;
			}
			p[idx - 1] = toParamString(value);
		} catch (Throwable t) {
			Logger.println("A412", 10, t);
		}
	}

	public static void clear(Object stmt) {
		try {
			Stmt s = lookup(stmts, stmt);
			// clearParameters drops the values but keeps the SQL.
			if (s != null)
				s.params = null;
		} catch (Throwable t) {
			Logger.println("A412", 10, t);
		}
	}

	/**
	 * Statement.addBatch(sql): the batch is traced with the SQL added last.
	 */
	public static void addBatch(Object stmt, String sql) {
		try {
			// Each addBatch overwrites the SQL of the one before.
			stmtEntry(stmt).sql = sql;
		} catch (Throwable t) {
			Logger.println("A412", 10, t);
		}
	}

	/**
	 * A statement runs the SQL given (Statement.execute*(sql)); the returned object goes to
	 * end, null when nothing is traced.
	 */
	public static Object start(Object stmt, String sql) {
		// Plain statements have their own switch, trace_stmt_sql_enabled.
		if (conf.trace_stmt_sql_enabled == false)
			return null;
		return start(stmt, sql, null);
	}

	/**
	 * A prepared statement runs, or a statement runs its batch (both under
	 * trace_pstmt_sql_enabled).
	 */
	public static Object start(Object stmt) {
		if (conf.trace_pstmt_sql_enabled == false)
			return null;
		Stmt s = lookup(stmts, stmt);
		if (s == null)
			return start(stmt, null, null);
		// run again: the entry moves away from the end the table drops first
		stmts.putLast(System.identityHashCode(stmt), s);
		return start(stmt, s.sql, s);
	}

	private static Object start(Object stmt, String sql, Stmt s) {
		// sql_enabled turns off both kinds of statement.
		if (conf.sql_enabled == false)
			return null;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.jdbc_stmt_loading_sid)
			return null;
		if (ctx.sql != null) {
			// a statement run by the driver (or a wrapper) inside the traced one
			if (ConfTrace.debug_sql_nested)
				Logger.println("A413", 10, "nested sql: " + sql);
			return null;
		}
		try {
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			step.xtype = 48;
			// set first, so that what the driver runs to answer the lookups below is not traced
			ctx.sql = step;
			ParsedSql psql = escapeLiteral(sql);
			// The marker is cleared for an ignored SQL, so statements after it are still traced.
			if (ConfTrace._has_ignore_sql && ConfTrace.ignore_sql_hash_set.contains(psql.sqlHash)) {
				ctx.sql = null;
				return null;
			}
			step.hash = psql.sqlHash;
			step.dbc = dbc(stmt, s);
			if (ConfTrace.trace_sql_param_enabled) {
				BYTE crc = new BYTE();
				step.p1 = toParamBytes(psql.param, crc);
				// Bound values exist only for statements that have an entry.
				step.p2 = toParamBytes(s == null ? null : join(s.params), crc);
				step.pcrc = crc.value;
			}
			StatSql.getInstance().addSqlActive(step.dbc, step.hash);
			return new SqlStat(ctx, step);
		} catch (Throwable t) {
			// Clearing the marker here matters. If it were left set, every later statement of the
			// transaction would be taken as nested.
			ctx.sql = null;
			Logger.println("A414", 10, t);
			return null;
		}
	}

	private static int dbc(Object stmt, Stmt s) {
		// The URL hash is kept per entry. A hash of 0 cannot be told apart from unset, so it is
		// looked up again on the next run.
		if (s != null && s.dbc != 0)
			return s.dbc;
		int hash = conf.jdbc_url_enabled ? isql.getUrlHashFromStatement(stmt) : 0;
		if (s != null)
			s.dbc = hash;
		return hash;
	}

	private static String join(String[] params) {
		if (params == null)
			return null;
		int n = params.length;
		// Trailing unset slots are dropped, and inner ones leave an empty field. With separator
		// ",", {"'a'", null, "3"} joins as "'a',,3". All slots unset gives null, so no bytes.
		while (n > 0 && params[n - 1] == null)
			n--;
		if (n == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(conf.sql_param_separator);
			if (params[i] != null)
				sb.append(params[i]);
		}
		return sb.toString();
	}

	/**
	 * The ResultSet a traced executeQuery returns: wrapped to report its fetch when
	 * trace_rs_wrap_enabled, otherwise followed through the driver's own next() and close()
	 * (JDBCResultSetASM).
	 */
	public static Object resultSet(Object stat, Object rs) {
		// When the statement is not traced (stat null), there is no ResultSet, or result-set
		// tracing is off, the driver's object is returned as it is.
		if (stat == null || rs == null || ConfTrace.trace_sql_rs_enabled == false)
			return rs;
		try {
			SqlStepX step = ((SqlStat) stat).step;
			// The wrapper is returned to the application in place of the driver's ResultSet.
			if (conf.trace_rs_wrap_enabled)
				return isql.wrapResultSet(rs, step.hash, step.dbc);
			// Otherwise the driver's own object is returned and followed through this table.
			resultSets.put(System.identityHashCode(rs), new Rs(rs, step.hash, step.dbc));
		} catch (Throwable t) {
			Logger.println("A414", 10, t);
		}
		return rs;
	}

	/**
	 * The statement of start has returned rv (boxed: the update count, the counts of a batch, a
	 * ResultSet, a Boolean; null for void) or thrown thr.
	 */
	public static void end(Object stat, Object rv, Throwable thr) {
		if (stat == null)
			return;
		SqlStat st = (SqlStat) stat;
		TraceContext ctx = st.ctx;
		SqlStepX step = st.step;
		// The marker is cleared first, before anything that can fail, so the next statement is not
		// taken as nested.
		ctx.sql = null;
		try {
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			// An ignored error code ends the step without an error.
			if (thr != null && isIgnoredError(thr))
				thr = null;
			int updated = updateCount(rv);
			if (updated >= 0)
				StatSql.getInstance().addUpdate(step.dbc, step.hash, updated);
			TxSql.end(ctx, step, thr);
		} catch (Throwable t) {
			Logger.println("A414", 10, t);
		}
	}

	/**
	 * Error codes listed in ignore_sql_error_code_set (trace_sql_errorcode_enabled) are not errors.
	 */
	private static boolean isIgnoredError(Throwable thr) {
		if (ConfTrace.trace_sql_errorcode_enabled == false || ConfTrace.ignore_sql_error_code_set.size() == 0)
			return false;
		int code = isql.getErrorCode(thr);
		return code != 0 && ConfTrace.ignore_sql_error_code_set.contains(code);
	}

	/**
	 * Rows updated by an executeUpdate or a batch; -1 when the result is not a count.
	 */
	private static int updateCount(Object rv) {
		if (rv instanceof Integer)
			return ((Integer) rv).intValue();
		// A long count is capped at Integer.MAX_VALUE.
		if (rv instanceof Long)
			return (int) Math.min(((Long) rv).longValue(), Integer.MAX_VALUE);
		long sum = -1;
		if (rv instanceof int[]) {
			sum = 0;
			// Negative entries, such as JDBC's SUCCESS_NO_INFO and EXECUTE_FAILED, are skipped.
			// {3, -2, 5} sums to 8, and an empty batch gives 0.
			for (int c : (int[]) rv)
				if (c > 0)
					sum += c;
		} else if (rv instanceof long[]) {
			sum = 0;
			for (long c : (long[]) rv)
				if (c > 0)
					sum += c;
		}
		// ResultSet, Boolean and null results stay -1, so no update is counted.
		return (int) Math.min(sum, Integer.MAX_VALUE);
	}

	// ---- result sets

	/**
	 * After the driver's ResultSet.next(): rows are counted until it returns false, which reports
	 * the fetch.
	 */
	public static void next(boolean hasNext, Object rs) {
		try {
			Rs r = lastRs.get();
			// The thread's last result set is checked first, so a loop of next() calls looks up
			// the table only once.
			if (r == null || r.ref.get() != rs) {
				r = lookup(resultSets, rs);
				if (r == null)
					return;
				lastRs.set(r);
			}
			// After the fetch is reported, further next() calls and a close add nothing.
			if (r.done)
				return;
			if (hasNext) {
				r.count++;
			} else {
				fetched(r);
			}
		} catch (Throwable t) {
			Logger.println("A416", 10, t);
		}
	}

	/**
	 * The driver's ResultSet.close(): reports the rows read so far, if next() has not.
	 */
	public static void rsClose(Object rs) {
		try {
			Rs r = lookup(resultSets, rs);
			if (r != null && r.done == false)
				fetched(r);
			// The cache is cleared for the closed set, so the thread does not keep its entry.
			if (lastRs.get() == r)
				lastRs.set(null);
		} catch (Throwable t) {
			Logger.println("A416", 10, t);
		}
	}

	private static void fetched(Rs r) {
		r.done = true;
		// The fetch is reported into the context of the reading thread. With no context there, it
		// is marked done but goes unreported.
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			fetch(ctx, r.sqlhash, r.start, r.count, r.dbc);
	}

	/**
	 * A result set read from startMillis (DateUtil.nanoToMillis) up to now gave count rows.
	 */
	public static void fetch(TraceContext ctx, int sqlhash, long startMillis, int count, int dbc) {
		// The elapsed time is in milliseconds, as an int.
		TxSql.fetch(ctx, dbc, sqlhash, count, (int) (DateUtil.nanoToMillis() - startMillis));
	}

	// ---- connections

	/**
	 * A connection is being opened by a pool or data source (poolClass and the pool object), or by
	 * DriverManager (url). The returned object goes to dbcOpenEnd, null when nothing is traced.
	 */
	public static Object dbcOpenStart(String poolClass, Object pool, String url) {
		if (ConfTrace.trace_connection_open_enabled == false)
			return null;
		TraceContext ctx = TraceContextManager.getLocalContext();
		// a pool that opens its connections through another hooked source is traced once
		if (ctx == null || ctx.db_opening)
			return null;
		// The flag is set here and cleared by dbcOpenEnd. dbcOpenEnd must get the returned object
		// even when the open fails, or opens in this context stop being traced.
		ctx.db_opening = true;
		return new DbcStat(ctx, poolClass, pool, url);
	}

	/**
	 * The connection is open (thr null) or failed. A DBCStep names its URL (or the pool class
	 * when the URL cannot be read); a connection opened in a transaction counts as open until it is
	 * closed (trace_dbc_leak_enabled), and the transaction takes the session id and database type
	 * of its connection.
	 */
	public static void dbcOpenEnd(Object stat, Object conn, Throwable thr) {
		if (stat == null)
			return;
		DbcStat st = (DbcStat) stat;
		TraceContext ctx = st.ctx;
		// The flag is cleared before anything that can fail.
		ctx.db_opening = false;
		try {
			int elapsed = (int) (DateUtil.nanoToMillis() - st.start);
			// A failed open has no connection to read the URL from.
			int hash = dbcHash(st, thr == null ? conn : null);

			DBCStep step = new DBCStep();
			step.hash = hash;
			// The step is back-dated to when the open started.
			step.start_time = ctx.getElapsedTime() - elapsed;
			step.elapsed = elapsed;
			ctx.profile.add(step);
			ctx.dbc_time += elapsed;

			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				StatError.getInstance().addError(arg);
				// A failure counts as an error. Its status line names the URL, or else the pool
				// class with the pool object.
				LogSinkRemoteAccessStatus.dbcError(thr.toString(), st.url != null ? st.url : st.poolClass, st.url != null ? null : st.pool);
				return;
			}
			// a driver serves every URL: an opened URL is its own key for the status lines
			LogSinkRemoteAccessStatus.dbcOk(hash, st.url != null ? st.url : st.poolClass, st.url != null ? null : st.pool);
			// With no connection and no error, only the step is recorded.
			if (conn == null)
				return;
			int key = isql.getHashKey(conn);
			if (conf.trace_dbc_leak_enabled) {
				if (ctx.unclosedConnMap == null)
					ctx.unclosedConnMap = new IntKeyMap();
				ctx.unclosedConnMap.put(key, openStack(conf.trace_dbc_leak_fullstack_enabled));
			}
			// The session of the connection opened last becomes the transaction's. db_sid_conn
			// lets dbcClose drop it along with that connection.
			ctx.db_sid = isql.getConnectionSid(conn);
			ctx.db_type = isql.getDBType(conn);
			ctx.db_sid_conn = key;
		} catch (Throwable t) {
			Logger.println("A415", 10, t);
		}
	}

	/**
	 * The URL hash of the DriverManager URL, or the one read once per pool from a connection.
	 */
	private static int dbcHash(DbcStat st, Object conn) {
		if (st.url != null)
			return JdbcUrls.getURLHash(st.url);
		// A pool's URL hash is read from a connection once and kept through JdbcUrls; 0 means none
		// is kept yet.
		int hash = JdbcUrls.getHash(st.pool);
		if (hash != 0)
			return hash;
		if (conn == null)
			return JdbcUrls.getURLHashDummy(st.poolClass);
		hash = isql.getURLHashFromConnection(st.poolClass, conn);
		JdbcUrls.putHash(st.pool, hash);
		return hash;
	}

	/**
	 * A connection is closed (given back to its pool): it no longer counts as open, the
	 * transaction no longer holds its session, and trace_dbc_close_enabled puts a CLOSE-DBC
	 * message in the profile.
	 */
	public static void dbcClose(Object conn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		try {
			int key = isql.getHashKey(conn);
			if (ctx.unclosedConnMap != null)
				ctx.unclosedConnMap.remove(key);
			// Only the session of this very connection is dropped.
			if (ctx.db_sid_conn == key)
				ctx.db_sid = null;
			if (conf.trace_dbc_close_enabled) {
				MessageStep step = new MessageStep();
				step.start_time = ctx.getElapsedTime();
				step.hash = HashUtil.hash("CLOSE-DBC");
				DataTextAgent.MESSAGE.add(step.hash, "CLOSE-DBC");
				ctx.profile.add(step);
			}
		} catch (Throwable t) {
			Logger.println("A415", 10, t);
		}
	}

	/**
	 * Where a connection or statement was opened: the stack from the hooked method
	 * (fullstack) or from its caller, without the agent's frames.
	 */
	private static StackTraceElement[] openStack(boolean fullstack) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int i = 0;
		// The agent's own frames come first and are skipped.
		while (i < stack.length && stack[i].getClassName().startsWith("valvadex.agent."))
			i++;
		// Without fullstack, one more frame, the hooked method, is skipped, unless only one frame
		// is left. For [agent, agent, Driver.prepare, App.run], fullstack starts at Driver.prepare
		// and otherwise at App.run. If every frame is the agent's, the result is an empty array.
		if (fullstack == false && i < stack.length - 1)
			i++;
		StackTraceElement[] out = new StackTraceElement[stack.length - i];
		System.arraycopy(stack, i, out, 0, out.length);
		return out;
	}
}
