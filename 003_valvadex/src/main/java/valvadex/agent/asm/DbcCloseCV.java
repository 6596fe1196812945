package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The close methods of pooled connection wrappers (JDBCConnectionCloseASM): TraceSQL.dbcClose(this)
 * at entry, so the connection no longer counts as left open by the transaction.
 */
class DbcCloseCV extends HookingCV {
	public DbcCloseCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className, "jdbc-close");
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
		// A static close has no this to pass, so it is left as it is.
		if (AsmUtil.isStatic(access))
			return mv;
		// dbcClose receives the wrapper itself (this) as the connection.
		return new JDBCStatementASM.EntryMV(mv, "dbcClose", "(Ljava/lang/Object;)V", -1);
	}
}
