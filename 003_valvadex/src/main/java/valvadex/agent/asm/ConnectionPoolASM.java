/*
 * Hooks the constructors of known connection pool classes so that each new pool object is handed
 * to ConPool with a pool id. The constructor first maps the classes of
 * hook_connection_pool_classes to their dotted names. It then adds the built-in pool classes when
 * hook_connection_pool_default_enabled is set. reserved passes the map's keys on to the
 * ReservedSet, and transform looks up the class by its exact slash name. Subclasses of a listed
 * class are not matched.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.ConPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Registers each connection pool object in ConPool when it is built, under the id of the reader
 * that counts its connections (counter/task/pools, their className). Classes of
 * hook_connection_pool_classes are registered under their own name, which
 * UserDefinedDbPool reads.
 */
public class ConnectionPoolASM extends IASM implements Opcodes {
	private static final String CON_POOL = ConPool.class.getName().replace('.', '/');

	/** Pool class (slash form) to pool id. */
	private HashMap<String, String> target = new HashMap<String, String>();

	public ConnectionPoolASM() {
		HashSet<String> classes = HookingSet.getHookingClassSet(ConfHook.hook_connection_pool_classes);
		Iterator<String> it = classes.iterator();
		while (it.hasNext()) {
			String c = it.next();
			// A user class is registered under its own dotted name, for example "com/acme/Pool"
			// becomes "com.acme.Pool".
			target.put(c, c.replace('/', '.'));
		}
		if (ConfHook.hook_connection_pool_default_enabled == false)
			return;
		// The defaults are put after the user entries, so a class in both lists keeps the built-in
		// id. For example, a listed HikariPool gets "HikariPool", not
		// "com.zaxxer.hikari.pool.HikariPool".
		target.put("com/zaxxer/hikari/pool/HikariPool", "HikariPool");
		target.put("com/alibaba/druid/pool/DruidDataSource", "DruidPool");
		// Four BasicDataSource classes from different packages share one id, so their objects go
		// under the same reader.
		target.put("org/apache/commons/dbcp/BasicDataSource", "BasicDataSourcePool");
		target.put("org/apache/commons/dbcp2/BasicDataSource", "BasicDataSourcePool");
		target.put("org/apache/tomcat/dbcp/dbcp/BasicDataSource", "BasicDataSourcePool");
		target.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource", "BasicDataSourcePool");
		target.put("com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource", "C3P0DataSourcePool");
		target.put("org/apache/tomcat/jdbc/pool/ConnectionPool", "TomcatConnPool");
		target.put("org/apache/ibatis/datasource/pooled/PooledDataSource", "MyDataSource");
		target.put("weblogic/jdbc/common/internal/ConnectionPool", "WebLogicConnPool");
		target.put("de/hybris/platform/jdbcwrapper/DataSourceImpl", "HyrisDataSourcePool");
		target.put("org/jboss/jca/core/connectionmanager/pool/statistics/PoolStatisticsImpl", "JBossConnPool");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		final String id = target.get(className);
		if (id == null)
			return cv;
		Logger.println("BCI", "jdbc-pool " + className + " " + id);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Every constructor of the class is hooked, whatever its descriptor.
				if (mv == null || "<init>".equals(name) == false)
					return mv;
				return new InitEndMV(mv, className) {
					// Runs where InitEndMV ends the constructor and pushes the id and then this,
					// in the argument order of ConPool.add.
					protected void onInitEnd() {
						AsmUtil.PUSH(mv, id);
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESTATIC, CON_POOL, "add", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}
}
