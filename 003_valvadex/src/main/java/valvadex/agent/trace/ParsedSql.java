/*
 * Holds a SQL text hash, a one-character type and a parameter string.
 */
package valvadex.agent.trace;

public class ParsedSql {
	public int sqlHash;
	public char type;
	public String param;

	public ParsedSql(char type, int sql, String param) {
		this.sqlHash = sql;
		this.type = type;
		this.param = param;
	}
}
