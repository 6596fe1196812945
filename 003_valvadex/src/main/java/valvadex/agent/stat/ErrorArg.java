package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/**
 * One error as it is recorded: StatError.addError fills className and txErrorCode, and makes the
 * first error of a transaction its ctx.error.
 */
public class ErrorArg {
	public Throwable exception;
	public String message;
	public int status;
	/** 20 is an error, 10 a warning. */
	public int level = 20;
	public String className;
	/**
	 * The error hash written by StatError.addError; 0 until then.
	 */
	public int txErrorCode;

	public TraceContext ctx;
	/**
	 * 0 when no SQL statement or HTTP call is attached to the error.
	 */
	public int sqlHash;
	public int httpcHash;

	public void setTraceCtx(TraceContext ctx) {
		this.ctx = ctx;
	}

	public void appendSql(int sqlHash) {
		this.sqlHash = sqlHash;
	}

	public void appendHttpc(int urlHash) {
		this.httpcHash = urlHash;
	}
}
