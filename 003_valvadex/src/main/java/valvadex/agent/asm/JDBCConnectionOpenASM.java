/*
 * Turns getConnection of the pools and data sources into a connection step. Configured patterns
 * are matched first, by class only, and the built-in class map is used after them. Each selected
 * instance method that returns an object gets DbcOpenMV. DbcOpenMV calls TraceSQL.dbcOpenStart at
 * entry, keeps the returned stat in a new local, and passes that stat to dbcOpenEnd on every
 * return and throw. The class reaches this code only when hook_dbopen_enabled is set.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Hooks getConnection of the pools and data sources, so that opening a connection becomes a
 * connection step: the built-in pools by exact name, others through
 * hook_connection_open_patterns (checked first).
 */
public class JDBCConnectionOpenASM extends IASM implements Opcodes {
	/**
	 * The method name and descriptor joined in one string, in the form AsmUtil.add receives them.
	 */
	private static final String GET_CONNECTION = "getConnection()Ljava/sql/Connection;";

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_connection_open_patterns);
	private HashMap<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public JDBCConnectionOpenASM() {
		// With the defaults off, reserved stays empty, so only the configured patterns can select
		// a class.
		if (ConfHook.hook_connection_open_default_enabled == false)
			return;
		AsmUtil.add(reserved, "com/zaxxer/hikari/HikariDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/commons/dbcp/BasicDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/commons/dbcp2/BasicDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp/BasicDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp2/BasicDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/tomcat/jdbc/pool/DataSourceProxy", GET_CONNECTION);
		AsmUtil.add(reserved, "com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource", GET_CONNECTION);
		AsmUtil.add(reserved, "org/apache/ibatis/datasource/pooled/PooledDataSource", GET_CONNECTION);
		// declared with its own connection type; the getConnection()Ljava/sql/Connection; there is a bridge
		AsmUtil.add(reserved, "com/alibaba/druid/pool/DruidDataSource",
				"getConnection()Lcom/alibaba/druid/pool/DruidPooledConnection;");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Read each time a class is transformed, not when this object is built.
		if (ConfHook.hook_dbopen_enabled == false)
			return cv;
		HookingSet mset = null;
		// The loop stops at the first pattern whose class matcher includes the class. A pattern
		// that also names HikariDataSource therefore replaces the built-in entry for it.
		for (int i = 0; i < target.size() && mset == null; i++) {
			if (target.get(i).classMatch.include(className))
				mset = target.get(i);
		}
		if (mset == null)
			mset = reserved.get(className);
		if (mset == null)
			return cv;

		// For example, "com/zaxxer/hikari/HikariDataSource" becomes
		// "com.zaxxer.hikari.HikariDataSource".
		final String poolClass = className.replace('/', '.');
		// Only the interfaces the class declares itself are checked. A class that inherits
		// DataSource from its super class gives false.
		final boolean dataSource = isDataSource(classDesc);
		return new HookingCV(cv, mset, className, "jdbc-open") {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				// The return value is duplicated as the connection, so static methods and those
				// returning primitives or arrays are left unchanged.
				if (AsmUtil.isStatic(access) || Type.getReturnType(desc).getSort() != Type.OBJECT)
					return mv;
				return new DbcOpenMV(access, desc, mv, poolClass, -1, dataSource);
			}
		};
	}

	private static boolean isDataSource(ClassDesc classDesc) {
		if (classDesc.interfaces == null)
			return false;
		for (int i = 0; i < classDesc.interfaces.length; i++) {
			if ("javax/sql/DataSource".equals(classDesc.interfaces[i]))
				return true;
		}
		return false;
	}

	/**
	 * stat = TraceSQL.dbcOpenStart(poolClass, this or null, the URL argument or null) at entry,
	 * TraceSQL.dbcOpenEnd(stat, connection, thrown) at exit. A class that declares
	 * javax.sql.DataSource is also named to LoadedContext.
	 */
	static class DbcOpenMV extends AroundMV {
		private final String poolClass;
		/**
		 * The local slot of the URL argument, or -1 when there is none. DriverManager passes 0.
		 */
		private final int urlSlot;
		private final boolean dataSource;
		private int statIdx;

		DbcOpenMV(int access, String desc, MethodVisitor mv, String poolClass, int urlSlot, boolean dataSource) {
			super(access, desc, mv);
			this.poolClass = poolClass;
			this.urlSlot = urlSlot;
			this.dataSource = dataSource;
		}

		protected void onEnter() {
			if (dataSource) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/LoadedContext", "put", "(Ljavax/sql/DataSource;)V", false);
			}
			AsmUtil.PUSH(mv, poolClass);
			AsmUtil.pushThis(mv, access);
			if (urlSlot >= 0)
				mv.visitVarInsn(ALOAD, urlSlot);
			else
				mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACE_SQL, "dbcOpenStart",
					"(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
			// The stat is read back from this local at each exit.
			statIdx = storeNewLocal("java/lang/Object");
		}

		protected void onReturn(int opcode) {
			// [conn] -> [conn, conn] -> [conn, stat, conn] -> [conn, stat, conn, null]. After
			// dbcOpenEnd, the original connection is left for the return.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
			// [thr] -> [thr, stat, thr] -> [thr, stat, thr, null] -> [thr, stat, null, thr]. The
			// throw then goes on with thr.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(SWAP);
			end();
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACE_SQL, "dbcOpenEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
