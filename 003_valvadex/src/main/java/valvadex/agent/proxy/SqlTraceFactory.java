package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.jdbc.JdbcUrls;
import valvadex.agent.jdbc.SqlTrace;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;
import valvadex.util.SystemUtil;

/**
 * 파라미터로 넘어오는 ClassLoader 형태에 따라서 작동하는 JDBC 기능 객체를 다르게 적용시킨다.
 *
 */
public class SqlTraceFactory {

    /**
     * valvadex.tracer.sql 로더에서 로드할 SqlTrace 구현 클래스 이름.
     */
	private static final String SQL_TRACE = "valvadex.xtra.sql.SqlTrace";

    /**
     * Implementation used directly below Java 9, with no separate loader.
     */
    public static final ISqlTrace java8 = new SqlTrace();

    /**
     * Java 9 이상에서 SqlTrace 구현을 로드하지 못했을 때 쓰는 빈 구현.
     */
	public static final ISqlTrace java9dummy = new ISqlTrace() {

        // Returns the connection unchanged, so JDBC calls keep working with no tracing.
        public Object wrapConnection(Object conn, int dbc, int urlhash) {
            return conn;
        }

        public Object wrapResultSet(Object rs, int sqlhash, int dbc) {
            return rs;
        }

        // All URL hash lookups give the hash for "unknown".
        public int getUrlHashFromStatement(Object statement, TextValue conName) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        public int getUrlHashFromStatement(Object con) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        public int getURLHashFromConnection(String poolClassName, Object con) {
            return JdbcUrls.getURLHashDummy("unknown");
        }

        // Uses identity, not equals, so distinct connection objects get distinct keys even if they
        // compare equal.
        public int getHashKey(Object con) {
            return System.identityHashCode(con);
        }

        public SID getConnectionSid(Object con) {
            return null;
        }

        public String getDBType(Object con) {
            return "";
        }

        public int getErrorCode(Throwable thr) {
            return 0;
        }
    };

    /**
     * JDK의 버전이 9 미만일 경우 java8 객체를, 이상일 경우 valvadex.tracer.sql 로더에서 생성한 SqlTrace를 리턴시킨다.
     * 생성에 실패하면 dummy 객체를 리턴한다.
     * @param parent 서버의 Classloader 를 받음
     */
    public static ISqlTrace create(ClassLoader parent) {

		// Below Java 9 the built-in SqlTrace is always used, whatever the parent is.
		if (SystemUtil.IS_JAVA_OVER9() == false) {
			return java8;
		}
        try {
            ClassLoader loader = LoaderManager.getSqlTraceLoader(parent);
            if (loader == null) {
                return java9dummy;
            }
            // The class is loaded from the module loader whose parent is the server loader, so it
            // can see that server's JDBC classes.
            Class c= Class.forName(SQL_TRACE,true, loader);
            return (ISqlTrace) c.newInstance();
        } catch (Throwable e) {
            Logger.println("A401",10,"fail to create", e);
        }
        return java9dummy;
	}


}
