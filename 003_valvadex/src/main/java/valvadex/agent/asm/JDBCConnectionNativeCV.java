/*
 * Hooks a JDBC driver's connection class. The database type is fixed once per class from its
 * package prefix. nativeSQL(String) first calls AsmSQL.nativeSQL with this, the SQL argument and
 * that type, and returns the answer when it is not null. close() gets an entry call to dbcClose
 * with the connection.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.sql.DBType;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A driver's own connection class (JDBCConnectionNativeASM). nativeSQL answers the markers of
 * AsmSQL before doing its work (the connection's identity, its database type), which is how
 * DBSidUtil reaches the driver's connection through pool wrappers; close() tells TraceSQL, for
 * the connections opened through DriverManager.
 */
class JDBCConnectionNativeCV extends ClassVisitor implements Opcodes {
	private static final String ASM_SQL = AsmSQL.class.getName().replace('.', '/');

	private final int dbtype;

	public JDBCConnectionNativeCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		// Set in the constructor, before any method is visited, so each hooked nativeSQL can embed
		// it as a constant.
		this.dbtype = dbType(className);
		Logger.println("BCI", "jdbc-native " + className + " " + DBType.getString(dbtype));
	}

	/**
	 * The first matching prefix decides. For example, "org/mariadb/jdbc/MariaDbConnection" gives
	 * MYSQL, and "jdbc/FakeConnection" must match exactly. Any class that matches nothing gives
	 * UNKNOWN, which is still embedded.
	 */
	static int dbType(String className) {
		if (className.startsWith("oracle/"))
			return DBType.ORACLE;
		if (className.startsWith("org/postgresql/"))
			return DBType.POSTGRESQL;
		if (className.startsWith("software/aws/rds/jdbc/mysql/"))
			return DBType.AWS_MYSQL;
		if (className.startsWith("com/mysql/") || className.startsWith("org/mariadb/"))
			return DBType.MYSQL;
		if (className.startsWith("com/tmax/tibero/"))
			return DBType.TIBERO;
		if (className.startsWith("com/microsoft/sqlserver/"))
			return DBType.MSSQL;
		if (className.startsWith("com/ibm/db2/"))
			return DBType.DB2;
		if (className.equals("jdbc/FakeConnection"))
			return DBType.FAKE;
		return DBType.UNKNOWN;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Methods that isHookable rejects pass through unchanged.
		if (JDBCStatementASM.isHookable(mv, access) == false)
			return mv;
		if ("nativeSQL".equals(name) && "(Ljava/lang/String;)Ljava/lang/String;".equals(desc)) {
			return new MethodVisitor(IASM.API, mv) {
				public void visitCode() {
					super.visitCode();
					Label go = new Label();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitVarInsn(ALOAD, 1);
					AsmUtil.PUSH(mv, dbtype);
					mv.visitMethodInsn(INVOKESTATIC, ASM_SQL, "nativeSQL", "(Ljava/lang/Object;Ljava/lang/String;I)Ljava/lang/String;", false);
					// The DUP keeps one copy of the answer for the test. A non-null answer is
					// returned at once with ARETURN. At go, the leftover null is popped, so
					// nativeSQL's own body starts with an empty stack and works as usual.
					mv.visitInsn(DUP);
					mv.visitJumpInsn(IFNULL, go);
					mv.visitInsn(ARETURN);
					mv.visitLabel(go);
					mv.visitInsn(POP);
				}
			};
		}
		if ("close".equals(name) && "()V".equals(desc))
			return new JDBCStatementASM.EntryMV(mv, "dbcClose", "(Ljava/lang/Object;)V", -1);
		return mv;
	}
}
