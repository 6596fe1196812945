/*
 * Selects native driver connection classes by exact name and wraps them in JDBCConnectionNativeCV
 * while hook_db_native_enabled is on. The set starts from configuration, and the constructor adds
 * a fixed list of driver classes unless defaults are off.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCConnectionNativeASM extends IASM implements Opcodes {
	public final HashSet<String> target;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public JDBCConnectionNativeASM() {
		target = HookingSet.getHookingClassSet(ConfHook.hook_connection_native_classes);
		// Returning here keeps the configured names but skips the fixed list.
		if (ConfHook.hook_connection_native_default_enabled == false)
			return;

		target.add("org/postgresql/jdbc2/AbstractJdbc2Connection");

		target.add("oracle/jdbc/driver/PhysicalConnection");

		target.add("org/mariadb/jdbc/Connection");
		target.add("org/mariadb/jdbc/MySQLConnection");
		target.add("org/mariadb/jdbc/MariaDbConnection");

		target.add("com/mysql/jdbc/Connection");
		target.add("com/mysql/cj/jdbc/ConnectionImpl");
		target.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ConnectionImpl");

		target.add("org/postgresql/jdbc/PgConnection");

		target.add("com/tmax/tibero/jdbc/driver/TbConnection");

		target.add("com/microsoft/sqlserver/jdbc/SQLServerConnection");

		target.add("com/ibm/db2/jcc/am/Connection");

		target.add("jdbc/FakeConnection");

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_db_native_enabled == false)
			return cv;

		// No superclass or interface check is made, so a subclass of a listed connection class is
		// left unchanged unless it is named too.
		if (target.contains(className))
			return new JDBCConnectionNativeCV(cv, className);

		return cv;
	}

}
