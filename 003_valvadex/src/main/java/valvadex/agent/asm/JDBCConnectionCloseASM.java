/*
 * Picks connection classes whose close methods get DbcCloseCV. Configured class patterns are tried
 * first, then a fixed map of pool wrapper classes, each mapped to close()V.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCConnectionCloseASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_connection_close_patterns);
	private HashMap<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public JDBCConnectionCloseASM() {
		// With defaults off the map stays empty, so reserved reports nothing and only configured
		// patterns can match.
		if (ConfHook.hook_connection_close_default_enabled == false)
			return;

		AsmUtil.add(reserved, "org/apache/commons/dbcp/PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp/PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp2/PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "org/apache/commons/dbcp2/PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "com/zaxxer/hikari/pool/ProxyConnection", "close()V");
	}
	
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		// Gated by hook_dbopen_enabled; no other flag is checked here.
		if (ConfHook.hook_dbopen_enabled == false)
			return cv;

		HookingSet mset;
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			// A pattern match wins over a fixed entry for the same class, and its HookingSet
			// decides which methods are wrapped.
			if (mset.classMatch.include(className)) {
				return new DbcCloseCV(cv, mset, className);
			}
		}
		mset = reserved.get(className);
		if (mset != null)
			return new DbcCloseCV(cv, mset, className);

		return cv;
	}

}
