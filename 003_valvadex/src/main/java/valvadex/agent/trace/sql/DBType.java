package valvadex.agent.trace.sql;

/**
 * Database type codes, as the hooked nativeSQL of a driver's connection answers them
 * (JDBCConnectionNativeCV) and DBSidUtil reads them, and their names.
 */
public class DBType {
	public static final int UNKNOWN = 0;
	public static final int ORACLE = 1;
	public static final int POSTGRESQL = 2;
	public static final int MYSQL = 3;
	public static final int TIBERO = 4;
	public static final int MSSQL = 5;
	public static final int DB2 = 6;
	/**
	 * No code 7 is defined. getString gives "" for it, as for UNKNOWN and any other code.
	 */
	public static final int FAKE = 8;
	public static final int AWS_MYSQL = 9;

	/**
	 * The name of a type code; "" for an unknown code.
	 */
	public static String getString(int dbtype) {
		switch (dbtype) {
		case ORACLE:
			return "oracle";
		case POSTGRESQL:
			return "postgresql";
		case MYSQL:
			return "mysql";
		case TIBERO:
			return "tibero";
		case MSSQL:
			return "mssql";
		case DB2:
			return "db2";
		case FAKE:
			return "fake";
		case AWS_MYSQL:
			return "aws_mysql";
		}
		return "";
	}
}
