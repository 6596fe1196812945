package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Hooks the drivers' Statement classes, by exact class name: execute*(sql) and the batch methods
 * become SQL steps, and the constructors and close() keep track of open statements. The method
 * visitors here are shared with the PreparedStatement and CallableStatement hooks.
 */
public class JDBCStatementASM extends IASM implements Opcodes {
	/**
	 * Internal (slash) name of TraceSQL, the owner of every injected call.
	 */
	static final String TRACE_SQL = TraceSQL.class.getName().replace('.', '/');

	public final HashSet<String> target;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public JDBCStatementASM() {
		// The configured class names always apply; the driver classes below are added only when
		// hook_jdbc_stmt_default_enabled is on.
		target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_stmt_classes);
		if (ConfHook.hook_jdbc_stmt_default_enabled == false)
			return;
		target.add("org/h2/jdbc/JdbcStatement");
		target.add("org/postgresql/jdbc/PgStatement");
		target.add("com/mysql/cj/jdbc/StatementImpl");
		target.add("org/mariadb/jdbc/MariaDbStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerStatement");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;
		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-stmt " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (isHookable(mv, access) == false)
					return mv;
				// withSql false: a Statement constructor carries no SQL, so stmtInit gets null.
				if ("<init>".equals(name))
					return new InitMV(access, desc, mv, false);
				// Only the overloads whose first argument is the SQL String, since ExecuteMV loads
				// slot 1 as that argument.
				if (isExecute(name) && desc.startsWith("(Ljava/lang/String;"))
					return new ExecuteMV(access, desc, mv, true);
				// The batch methods take no SQL, so only start(this) is called.
				if (isBatch(name, desc))
					return new ExecuteMV(access, desc, mv, false);
				// argSlot 1 is the SQL string of addBatch(String).
				if ("addBatch".equals(name) && "(Ljava/lang/String;)V".equals(desc))
					return new EntryMV(mv, "addBatch", "(Ljava/lang/Object;Ljava/lang/String;)V", 1);
				if ("close".equals(name) && "()V".equals(desc))
					return new EntryMV(mv, "stmtClose", "(Ljava/lang/Object;)V", -1);
				return mv;
			}
		};
	}

	/**
	 * Instance methods with code; compiler bridges call the method they stand for.
	 */
	static boolean isHookable(MethodVisitor mv, int access) {
		// mv is null when the next visitor drops the method. Static methods are excluded because
		// the hooks load slot 0 as this.
		return mv != null && (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) == 0;
	}

	static boolean isExecute(String name) {
		return "execute".equals(name) || "executeQuery".equals(name) || "executeUpdate".equals(name)
				|| "executeLargeUpdate".equals(name);
	}

	static boolean isBatch(String name, String desc) {
		return ("executeBatch".equals(name) && "()[I".equals(desc))
				|| ("executeLargeBatch".equals(name) && "()[J".equals(desc));
	}

	/**
	 * A constructor: TraceSQL.stmtInit(this, sql) before each return, sql being the first String
	 * argument (copied at entry, before the body can change its slot) or null.
	 */
	static class InitMV extends LocalVariablesSorter {
		private final int strIdx;
		private int copyIdx = -1;

		InitMV(int access, String desc, MethodVisitor mv, boolean withSql) {
			super(API, access, desc, mv);
			// -1 means no copy is made and stmtInit gets null.
			this.strIdx = withSql ? AsmUtil.getStringIdx(access, desc) : -1;
		}

		public void visitCode() {
			super.visitCode();
			if (strIdx >= 0) {
				copyIdx = newLocal(Type.getObjectType("java/lang/String"));
				mv.visitVarInsn(ALOAD, strIdx);
				mv.visitVarInsn(ASTORE, copyIdx);
			}
		}

		public void visitInsn(int opcode) {
			// Constructors end in RETURN, and each RETURN gets its own call, so every normal exit
			// is reported. A constructor that throws reports nothing.
			if (opcode == RETURN) {
				mv.visitVarInsn(ALOAD, 0);
				if (copyIdx >= 0)
					mv.visitVarInsn(ALOAD, copyIdx);
				else
					mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, "stmtInit", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
			}
			super.visitInsn(opcode);
		}
	}

	/**
	 * A statement run: stat = TraceSQL.start(this, sql) (the first argument) or start(this) at
	 * entry; on return a ResultSet goes through TraceSQL.resultSet(stat, rs) when the method is
	 * declared to return java.sql.ResultSet, then TraceSQL.end(stat, boxed result, null); a throw
	 * calls end(stat, null, thrown) and goes on.
	 */
	static class ExecuteMV extends AroundMV {
		private final boolean sqlArg;
		private int statIdx;

		ExecuteMV(int access, String desc, MethodVisitor mv, boolean sqlArg) {
			super(access, desc, mv);
			this.sqlArg = sqlArg;
		}

		protected void onEnter() {
			mv.visitVarInsn(ALOAD, 0);
			if (sqlArg) {
				// Slot 1 holds the SQL: the method is an instance method whose descriptor starts
				// with String.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, "start", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
			} else {
				mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, "start", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
			}
			// stat is kept in a new local so that every exit ends the same step. It is passed on
			// as start returns it, without a check.
			statIdx = storeNewLocal("java/lang/Object");
		}

		protected void onReturn(int opcode) {
			// Only methods declared to return java.sql.ResultSet. execute() returns boolean and
			// executeUpdate int; those are only boxed for end.
			if ("Ljava/sql/ResultSet;".equals(returnType.getDescriptor())) {
				mv.visitVarInsn(ALOAD, statIdx);
				// [rs, stat] -> [stat, rs]. The object returned replaces rs and is cast back so
				// that the method's return type still verifies.
				mv.visitInsn(SWAP);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, "resultSet", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
				mv.visitTypeInsn(CHECKCAST, "java/sql/ResultSet");
			}
			AsmUtil.dupBoxed(mv, returnType);
			// [ret, boxed] -> [ret, stat, boxed, null]: end consumes three and leaves the value to
			// return.
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
			// [t] -> [t, stat, null, t]: end takes the copy, and the original stays below for the
			// athrow.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(SWAP);
			end();
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, "end", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}

	/**
	 * A call at entry: TraceSQL.method(this) or, with argSlot, method(this, that argument).
	 */
	static class EntryMV extends MethodVisitor {
		private final String method;
		private final String callDesc;
		private final int argSlot;

		EntryMV(MethodVisitor mv, String method, String callDesc, int argSlot) {
			super(API, mv);
			this.method = method;
			this.callDesc = callDesc;
			this.argSlot = argSlot;
		}

		public void visitCode() {
			super.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			// An argSlot of -1 or 0 passes only this.
			if (argSlot > 0)
				mv.visitVarInsn(ALOAD, argSlot);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, method, callDesc, false);
		}
	}
}
