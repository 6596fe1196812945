package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The hooks of a CallableStatement class (JDBCCallableStatementASM): the same as those of a
 * PreparedStatement, the SQL given to its constructors being the call.
 */
class CallableStatementCV extends JDBCPreparedStatementASM.PstmtCV {
	/**
	 * Adds no behavior of its own; every hook comes from PstmtCV.
	 */
	public CallableStatementCV(ClassVisitor cv) {
		super(cv);
	}
}
