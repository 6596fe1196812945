/*
 * Builds the set of ResultSet class names from hook_jdbc_rs_classes plus, unless the defaults are
 * off, five driver classes, and reserved() hands that set to ReservedSet so classes loaded earlier
 * can be redefined. While SQL hooking is on, transform() rewrites only those classes: next()Z gets
 * NextMV, and close()V gets the entry hook shared with JDBCStatementASM.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hooks the drivers' ResultSet classes, by exact class name, so that the rows a traced query
 * fetches are counted without wrapping its ResultSet (trace_rs_wrap_enabled off):
 * TraceSQL.next(result, this) after next(), TraceSQL.rsClose(this) at the start of close().
 */
public class JDBCResultSetASM extends IASM implements Opcodes {
	public final HashSet<String> target;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public JDBCResultSetASM() {
		target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_rs_classes);
		// With the defaults disabled, target holds only the configured classes.
		if (ConfHook.hook_jdbc_rs_default_enabled == false)
			return;
		target.add("org/h2/jdbc/JdbcResultSet");
		target.add("org/postgresql/jdbc/PgResultSet");
		target.add("com/mysql/cj/jdbc/result/ResultSetImpl");
		target.add("org/mariadb/jdbc/internal/com/read/resultset/SelectResultSet");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerResultSet");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;
		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-rs " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Bridge methods are skipped because they call the real next(), which would
				// otherwise count each row twice.
				if (JDBCStatementASM.isHookable(mv, access) == false)
					return mv;
				if ("next".equals(name) && "()Z".equals(desc))
					return new NextMV(mv);
				// An argSlot of -1 makes EntryMV push only this, matching rsClose's (Object)V
				// descriptor.
				if ("close".equals(name) && "()V".equals(desc))
					return new JDBCStatementASM.EntryMV(mv, "rsClose", "(Ljava/lang/Object;)V", -1);
				return mv;
			}
		};
	}

	static class NextMV extends MethodVisitor {
		NextMV(MethodVisitor mv) {
			super(API, mv);
		}

		public void visitInsn(int opcode) {
			// At each IRETURN the boolean result is on top of the stack: DUP copies it and this is
			// pushed above the copy, so TraceSQL.next consumes both and the original value is
			// still returned.
			if (opcode == IRETURN) {
				mv.visitInsn(DUP);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACE_SQL, "next", "(ZLjava/lang/Object;)V", false);
			}
			super.visitInsn(opcode);
		}
	}
}
