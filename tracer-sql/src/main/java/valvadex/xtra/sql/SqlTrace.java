package valvadex.xtra.sql;

/**
 * The SQL tracer of Java 9 and later (SqlTraceFactory.create). Its super class and the agent
 * classes it uses that need java.sql (WrResultSet, DBSidUtil) are packed in this module, so the
 * module's loader defines them where java.sql is visible; the rest of the agent is reached through
 * the boot class path.
 */
public class SqlTrace extends valvadex.agent.jdbc.SqlTrace {
}
