package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.Pair;

/**
 * Hooks the drivers' PreparedStatement classes, by exact class name: the constructors give the
 * SQL (their first String argument, unless JDBCCallableStatementASM.ignoreInit lists the
 * constructor), the setters of an indexed parameter its value, and the execute and batch methods
 * without arguments become SQL steps.
 */
public class JDBCPreparedStatementASM extends IASM implements Opcodes {
	public final HashSet<String> target;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public JDBCPreparedStatementASM() {
		// The configured classes come first; the defaults are added to the same set.
		target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_classes);
		// With the defaults off, only hook_jdbc_pstmt_classes are hooked, and ignoreInit gets no
		// entry from here.
		if (ConfHook.hook_jdbc_pstmt_default_enabled == false)
			return;
		target.add("org/h2/jdbc/JdbcPreparedStatement");
		target.add("org/postgresql/jdbc/PgPreparedStatement");
		target.add("com/mysql/cj/jdbc/ClientPreparedStatement");
		target.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		// The String of this constructor is the database name; the constructor of the sub class
		// that calls it gives the SQL.
		JDBCCallableStatementASM.ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/ClientPreparedStatement",
				"(Lcom/mysql/cj/jdbc/JdbcConnection;Ljava/lang/String;)V"));
		target.add("org/mariadb/jdbc/BasePrepareStatement");
		target.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		target.add("org/mariadb/jdbc/ServerSidePreparedStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;
		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-pstmt " + className);
		return new PstmtCV(cv);
	}

	/**
	 * The hooks of a PreparedStatement or CallableStatement class.
	 */
	static class PstmtCV extends ClassVisitor {
		private String className;

		PstmtCV(ClassVisitor cv) {
			super(API, cv);
		}

		public void visit(int version, int access, String name, String signature, String superName,
				String[] interfaces) {
			// visit runs before any visitMethod, so className is already set when the constructors
			// are matched against ignoreInit.
			this.className = name;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (JDBCStatementASM.isHookable(mv, access) == false)
				return mv;
			if ("<init>".equals(name)) {
				boolean ignored = JDBCCallableStatementASM.ignoreInit.contains(new Pair<String, String>(className, desc));
				return new JDBCStatementASM.InitMV(access, desc, mv, ignored == false);
			}
			// Only execute methods without arguments are taken here; batch methods are chosen by
			// isBatch.
			if ((JDBCStatementASM.isExecute(name) && desc.startsWith("()")) || JDBCStatementASM.isBatch(name, desc))
				return new JDBCStatementASM.ExecuteMV(access, desc, mv, false);
			// Checked after execute and batch, so a method that fits both is treated as an execute
			// method.
			if (isSetter(access, name, desc))
				return new SetMV(mv, name, desc);
			if ("clearParameters".equals(name) && "()V".equals(desc))
				return new JDBCStatementASM.EntryMV(mv, "clear", "(Ljava/lang/Object;)V", -1);
			if ("close".equals(name) && "()V".equals(desc))
				return new JDBCStatementASM.EntryMV(mv, "stmtClose", "(Ljava/lang/Object;)V", -1);
			return mv;
		}
	}

	/**
	 * A public setXxx(int index, value, ...).
	 */
	static boolean isSetter(int access, String name, String desc) {
		// For example, setString with descriptor (ILjava/lang/String;)V passes, while a public set
		// method with a single int argument fails the length check.
		if ((access & ACC_PUBLIC) == 0 || name.startsWith("set") == false || desc.startsWith("(I") == false)
			return false;
		// There must be at least the index and one value.
		return Type.getArgumentTypes(desc).length >= 2;
	}

	/**
	 * At entry: TraceSQL.set(this, index, value), the value boxed; setNull gives null.
	 */
	static class SetMV extends MethodVisitor {
		private final boolean isNull;
		private final Type valueType;

		SetMV(MethodVisitor mv, String name, String desc) {
			super(API, mv);
			this.isNull = name.startsWith("setNull");
			// Argument 1 is the value. Later arguments, such as a length or a Calendar, are not
			// passed on.
			this.valueType = Type.getArgumentTypes(desc)[1];
		}

		public void visitCode() {
			super.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			// Slot 1 is the int index, so the value starts at slot 2. For a long or double,
			// getOpcode(ILOAD) gives LLOAD or DLOAD, which reads both halves of the value from
			// slot 2.
			mv.visitVarInsn(ILOAD, 1);
			if (isNull) {
				// The second argument of setNull is a type code, not a value, so null is passed
				// instead.
				mv.visitInsn(ACONST_NULL);
			} else {
				mv.visitVarInsn(valueType.getOpcode(ILOAD), 2);
				AsmUtil.box(mv, valueType);
			}
			mv.visitMethodInsn(INVOKESTATIC, JDBCStatementASM.TRACE_SQL, "set", "(Ljava/lang/Object;ILjava/lang/Object;)V", false);
		}
	}
}
