package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hooks java.sql.DriverManager, where every public getConnection ends, so that a connection opened
 * without a pool becomes a connection step named by its URL. DriverManager is a JDK class: it is
 * hooked by redefinition once loaded (AgentTransformer's asynchook), so only a method body
 * changes.
 */
public class JDBCDriverManagerOpenASM extends IASM implements Opcodes {
	private static final String DRIVER_MANAGER = "java/sql/DriverManager";
	private static final String GET_CONNECTION_DESC = "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;";

	public HashSet<String> target = new HashSet<String>();

	public JDBCDriverManagerOpenASM() {
		// Reserving the name lets the class be picked up even though it is loaded before the
		// agent.
		target.add(DRIVER_MANAGER);
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both conditions are checked each time a class is transformed.
		if (ConfHook.hook_dbopen_enabled == false || DRIVER_MANAGER.equals(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-drivermanager " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only the three-argument form is hooked. Every public overload ends in it, so
				// each open becomes exactly one step.
				if (mv == null || "getConnection".equals(name) == false || GET_CONNECTION_DESC.equals(desc) == false)
					return mv;
				// static: the URL is the first argument
				return new JDBCConnectionOpenASM.DbcOpenMV(access, desc, mv, "java.sql.DriverManager", 0, false);
			}
		};
	}
}
