/*
 * Records JDBC work in a trace. It covers finished SQL statements with their parameters, errors
 * and timing, result-set fetches with their row counts, and connection opens. Each kind becomes a
 * profile step and is counted in the SQL meter and statistics. Statement or fetch thresholds from
 * ConfTrace turn a slow statement or a large fetch into a recorded error.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;

public class TxSql {

	static int logcount;

	/**
	 * A null or empty dbhost leaves the connection hash at 0. Otherwise the host text is hashed
	 * and registered before the step is built.
	 */
	public static SqlStepX sql(TraceContext ctx, String dbhost, String sql, String param, int elapsed, Throwable thr) {
		int dbhash = 0;
		if (dbhost != null && dbhost.length() > 0) {
			int dbc_hash = HashUtil.hash(dbhost);
			DataTextAgent.dbc(dbc_hash, dbhost);
			dbhash = dbc_hash;
		}
		return sql(ctx, dbhash, sql, param, elapsed, thr);
	}

	public static SqlStepX sql(TraceContext ctx, int dbc_hash, String sql, String param, int elapsed, Throwable thr) {
		SqlStepX step = new SqlStepX();
		try {

			step.dbc = dbc_hash;

			// Escaping literals gives the statement hash and the extracted literal values.
			// Statements that differ only in literals share one hash.
			ParsedSql psql = TraceSQL.escapeLiteral(sql);
			step.hash = psql.sqlHash;
			step.xtype = 48;
			if (ConfTrace.trace_sql_param_enabled) {
				// One crc object is passed to both conversions, so pcrc covers the extracted
				// literals and the bound parameters together.
				BYTE crc = new BYTE();
				step.p1 = TraceSQL.toParamBytes(psql.param, crc);
				step.p2 = TraceSQL.toParamBytes(param, crc);
				step.pcrc = crc.value;
			}
			// The start time is the current elapsed time, because the statement has already run
			// and its duration comes from the caller.
			step.start_time = ctx.getElapsedTime();
			step.elapsed = elapsed;

			end(ctx, step, thr);

		} catch (Throwable t) {
			// A failure is logged at most five times over the class's lifetime. The step is still
			// returned even if it was only partly filled.
			if (logcount < 5) {
				logcount++;
				Logger.println("SpringSQL", t.toString());
			}
		}
		return step;
	}

	/**
	 * Records a finished SQL step: its error (a thrown exception takes precedence; the slow-SQL
	 * error is recorded only for statements without one that exceed trace_error_sql_time_max),
	 * the meters and statistics, the context's counts, and the step in the profile.
	 */
	public static void end(TraceContext ctx, SqlStepX step, Throwable thr) {
		if (thr != null) {
			ErrorArg arg = new ErrorArg();
			arg.exception = thr;
			arg.message = thr.getMessage();
			arg.setTraceCtx(ctx);
			arg.appendSql(step.hash);
			step.error = StatError.getInstance().addError(arg);
			ctx.handleSqlErrorStack(thr);
		} else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.slow_sql;
			arg.message = VALVADEX_ERROR.slow_sql.getMessage();
			arg.setTraceCtx(ctx);
			arg.appendSql(step.hash);
			step.error = StatError.getInstance().addError(arg);
		}
		MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);
		StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, step.dbc, step.hash, step.elapsed, step.error != 0);
		ctx.sql_count++;
		ctx.sql_time += step.elapsed;
		ctx.profile.add(step);
	}

	/**
	 * The fetch step is always added. A row count above trace_error_jdbc_fetch_max, for example
	 * 12000 against 10000, also records a too-many-records error. Row counts and fetch time then
	 * go into the context, meter and statistics, and all throwables are discarded.
	 */
	public static void fetch(TraceContext ctx, int dbc, int sqlhash, int rs_count, int rs_time) {
		try {
			ResultSetStep p = new ResultSetStep();
			p.dbc = dbc;
			p.sqlhash = sqlhash;
			p.start_time = ctx.getElapsedTime();
			p.fetch = rs_count;
			p.elapsed = rs_time;
			ctx.profile.add(p);
			if (rs_count > ConfTrace.trace_error_jdbc_fetch_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.too_many_records;
				arg.message = VALVADEX_ERROR.too_many_records.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(sqlhash);
				StatError.getInstance().addError(arg);
			}
			ctx.rs_time += rs_time;
			ctx.rs_count += rs_count;
			MeterSQL.getInstance().addFetch(p.dbc, p.fetch, p.elapsed);
			StatSql.getInstance().addFetch(p.dbc, sqlhash, p.fetch, p.elapsed);
		} catch (Throwable e) {

		}
	}

	static long last_log = System.currentTimeMillis();

	/**
	 * Records opening a connection to the given URL in the current thread's trace. It does nothing
	 * when the thread has no context.
	 */
	public static void dbc(String connUrl, int elapsed) {

		try {

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return;
			}

			DBCStep step = new DBCStep();
			int dbc_hash = HashUtil.hash(connUrl);
			DataTextAgent.dbc(dbc_hash, connUrl);
			step.hash = dbc_hash;
			// The start time is moved back by the open time so the step covers the wait. For
			// example, elapsed 500 with an open of 120 starts at 380.
			step.start_time = ctx.getElapsedTime() - elapsed;
			step.elapsed = elapsed;
			ctx.profile.add(step);
		} catch (Throwable t) {
			Logger.println("Spring", 10, "dbc open internal error ", t);
		}
	}

}
