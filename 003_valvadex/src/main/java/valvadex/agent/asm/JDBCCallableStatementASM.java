/*
 * Selects callable statement classes by exact name and wraps them in CallableStatementCV while SQL
 * hooking is on, logging each class it wraps.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

public class JDBCCallableStatementASM extends IASM implements Opcodes {
	public static HashSet<Pair<String,String>> ignoreInit = new HashSet<>();
	
	public final HashSet<String> target;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
		
	}

	public JDBCCallableStatementASM() {
		// Configured classes are always kept; the early return only skips the two default entries.
		target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_cstmt_classes);
		if (ConfHook.hook_jdbc_cstmt_default_enabled == false)
			return;

		target.add("org/postgresql/jdbc/PgCallableStatement");
		target.add("com/edb/jdbc/PgCallableStatement");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false)
			return cv;

		// Only exact names match, so subclasses of a listed class are not wrapped.
		if (target.contains(className) == false)
				return cv;
		
		Logger.println("BCI","jdbc-cstmt " + className);
		
		return new CallableStatementCV(cv);
	}
}
