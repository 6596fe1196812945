/*
 * Rewrites class bytes as they are loaded or redefined by passing them through an ordered chain of
 * ASM hooks chosen from configuration. transform skips agent classes, ignored classes and most
 * bootstrap classes. When async hooking is enabled, it hands the first load of a fixed set of JDK
 * classes to AsyncRunner. It runs weaving first when weaving is present, then lets each hook in
 * asms rewrite the class in turn. The hook list is rebuilt when the configuration's hook signature
 * changes, and a thread-local records the loader of the class being transformed.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.CollectionHolderASM;
import valvadex.agent.asm.CompletableFutureASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.DebugMethodASM;
import valvadex.agent.asm.ExceptionCreateASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.HttpcNameASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionCloseASM;
import valvadex.agent.asm.JDBCConnectionNativeASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.TraceNameASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
    /**
     * Holds the loader of the class being transformed on this thread. transform restores the
     * previous value in finally, so a nested load does not leave the outer class's loader wrong.
     */
    public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

    private static AgentTransformer instance;
    /**
     * Lazily created singleton. The method is synchronized so that concurrent first calls build
     * only one transformer.
     */
    public static synchronized AgentTransformer getInstance() {
        if (instance == null)
            instance = new AgentTransformer();
        return instance;
    }

    /**
     * reload replaces this list rather than changing it. transform works on the list it read at
     * entry, even if a reload happens midway.
     */
    public List<IASM> asms = new ArrayList<IASM>();
    private int hook_signature;

    private AgentTransformer() {
        Configure.getInstance();
        reload();
        hook_signature = ConfHook.getHookSignature();
        // Rebuilds the hooks only when the hook signature differs from the last one seen, so other
        // configuration changes keep the current list.
        ConfObserver.add("AgentTransformer", new Runnable() {
            public void run() {
                if (ConfHook.getHookSignature() != hook_signature)
                    reload();
                hook_signature = ConfHook.getHookSignature();
            }
        });

        // These JDK classes are matched by the hashCode of their slash name. transform hands their
        // first load to AsyncRunner, and ignoreInstrument lets them through even though they are
        // bootstrap classes.
        if (ConfHook._enable_asm_async) {
            asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
            asynchook.put("sun/net/www/http/HttpClient".hashCode());
            asynchook.put("java/net/Socket".hashCode());
            asynchook.put("java/io/FileInputStream".hashCode());
            asynchook.put("java/io/FileOutputStream".hashCode());
            asynchook.put("java/lang/Thread".hashCode());
            asynchook.put("java/sql/DriverManager".hashCode());
        }
    }

    /**
     * The order in which hooks are added is the order transform runs them. The new list is
     * published with one assignment at the end, so readers never see it half built.
     */
    public void reload() {
        List<IASM> temp = new ArrayList<IASM>();
        if (ConfHook._enable_asm_http) {
            temp.add(new TraceNameASM());
            temp.add(new HttpServiceASM());
        }
        if (ConfHook._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
        }
        if (ConfHook._enable_asm_jdbc) {
            temp.add(new JDBCCallableStatementASM());
            temp.add(new JDBCPreparedStatementASM());
            temp.add(new JDBCStatementASM());
            temp.add(new JDBCResultSetASM());
            temp.add(new JDBCConnectionOpenASM());
            temp.add(new JDBCConnectionCloseASM());
            temp.add(new JDBCConnectionNativeASM());
            temp.add(new ConnectionPoolASM());
            if (ConfHook.hook_drivermanager_enabled)
                temp.add(new JDBCDriverManagerOpenASM());
        }
        if (ConfHook._enable_asm_httpc) {
            temp.add(new HttpcNameASM());
            temp.add(new HttpcASM());
            temp.add(new SocketASM());
        }
        if (ConfHook._enable_asm_method) {
            temp.add(new MethodLogASM());
            temp.add(new MethodASM());
            temp.add(new MethodStatASM());
            temp.add(new JspServletASM());
            temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
            temp.add(new CapThisASM());
            temp.add(new MethodErrorASM());
            temp.add(new DebugMethodASM());
        }
        if (ConfHook._enable_asm_etc) {
        	temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
        	temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
			temp.add(new CollectionHolderASM());
			temp.add(new CompletableFutureASM());
            temp.add(new ExceptionCreateASM());
        }
        if (ConfHook.hooklog_enabled) {
            temp.add(new LogBackASM());
	    	temp.add(new TomcatLogASM());
	    	temp.add(new LogCustomASM());
			temp.add(new LogSinkLog4jASM());
        }
        if (ConfHook.trace_thread_start_enabled)
            temp.add(new ThreadStartASM());
        asms = temp;
    }


	private IntSet asynchook = new IntSet();

    /**
     * Slash name of the class most recently sent into the hook chain. It is static and shared by
     * all threads.
     */
    public static String hookingClass;

    @Override
    public byte[] transform(ClassLoader loader, final String classNameSlash, Class classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Classes loaded while a class is hooked come through here too; the outer loader is put back.
		ClassLoader outerCtx = hookingCtx.get();
		try {
			hookingCtx.set(loader);

			// Returning null tells the JVM to keep the class bytes unchanged, which is all that
			// can be done without a name to match.
			if (classNameSlash == null)
				return null;
			// On a first load, classes in asynchook are queued with their bytes and left unchanged
			// here, and other bootstrap-loader classes (null loader) are skipped. Redefinitions
			// skip both checks and go on to ignoreInstrument.
			if (classBeingRedefined == null) {
				if (asynchook.contains(classNameSlash.hashCode())) {
					AsyncRunner.getInstance().add(loader, classNameSlash, classfileBuffer);
					return null;
				}
				if (loader == null)
					return null;
			}

			if (ignoreInstrument(classNameSlash, loader == null))
				return null;

			// On Java 9 and later, the SQL tracer that is still the java8 default is replaced
			// once, using the loader that first brings in java/sql/Driver or java/sql/Connection.
			if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8) {
				if ("java/sql/Driver".equals(classNameSlash) || "java/sql/Connection".equals(classNameSlash)) {
					TraceSQL.isql = SqlTraceFactory.create(loader);
				}
			}

			final ClassDesc classDesc = new ClassDesc();
			ClassReader cr = new ClassReader(classfileBuffer);
			// class desc
			cr.accept(new ClassVisitor(IASM.API) {
				@Override
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}
			}, 0);

			classDesc.classBeingRedefined = classBeingRedefined;
			classDesc.classfileBuffer = classfileBuffer;

			// Interfaces are returned unchanged, after the header is read and before any weaving.
			if (AsmUtil.isInterface(cr.getAccess()))
				return null;

			// Kept so that a later identity check can tell whether weaving or any hook produced
			// new bytes.
			byte[] originClassfileBuffer = classfileBuffer;

			if (WeaveMain.hasWeave())
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);

			hookingClass = classNameSlash;

			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			List<IASM> workAsms = asms;
			int max = workAsms.size();
			// Each hook either returns the writer itself, meaning it does not apply, or a visitor
			// wrapping it. When wrapped, the current bytes are re-read through that visitor with
			// expanded frames, the output becomes the input for the next hook, and a fresh writer
			// starts. For example, with three hooks where only the second applies, the class is
			// parsed and rewritten once.
			for (int i = 0; i < max; i++) {
				cv = workAsms.get(i).transform(cv, classNameSlash, classDesc);
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();

					// next hook
					cv = cw = getClassWriter(classDesc);
				}
			}

			// Dumps only when some step replaced the bytes. Dump errors are swallowed so they
			// cannot block loading the class.
			if (ConfHook.hook_dump_enabled && classfileBuffer != null && originClassfileBuffer != classfileBuffer) {
				try {
					File dumpFile = new File(ConfHook.getDumpBase(), classNameSlash.replace('/', '.') + ".class");
					FileUtil.save(dumpFile, classfileBuffer);
				} catch (Throwable e) {
				}
			}

			return classfileBuffer;
        } catch (STOP e) {
        } catch (Throwable t) {
        	// hook_err_stack starts at 1, so the first failure, or every failure when debug is on,
        	// is logged with its stack trace. Later failures are logged as a one-line message.
        	if (ConfHook.debug_hook_error_enabled || hook_err_stack > 0) {
        		hook_err_stack--;
				Logger.println("ClassFileTransformer", "Transformer " + classNameSlash + " " + t, t);
			} else {
				Logger.println("ClassFileTransformer", 10, "Transformer " + classNameSlash + " " + t);
			}
        } finally {
			hookingCtx.set(outerCtx);
        }
        // Every failure, including STOP, leaves the class as loaded.
        return null;
    }

    private static int hook_err_stack=1;

	/**
	 * Returns true to skip a class. Skipped classes are agent classes other than those under
	 * valvadex/v1/, org/hyperic/ classes, configured ignore packages and classes, and bootstrap
	 * classes not in asynchook.
	 */
	public boolean ignoreInstrument(String name, boolean isBoot) {

		if (name.startsWith("valvadex/")) {
			if (name.startsWith("valvadex/v1/")) return false;
			return true;
		} else if (name.startsWith("org/hyperic/")) {

			return true;

		}

		if (ConfHook.isBciIgnorePackages(name))
			return true;

		// hook_ignore_classes check
		if (ConfHook.hook_ignore_classes.hasKey(name))
			return true;

		// boot classes are only hooked when registered in asynchook
		if (isBoot && !asynchook.contains(name.hashCode())) {
			return true; // ignore
		}

		return false;
	}

    public static ClassWriter getClassWriter(ClassDesc classDesc) {
        ClassWriter cw;
        // ASM stores the class version as minor << 16 | major, so 3 * 65536 + 45 is major 45 with
        // minor 3. These older formats get only max stack and locals recomputed. Newer ones also
        // need their stack map frames recomputed.
        if ((classDesc.version == 45 || classDesc.version == 46 || classDesc.version == 47 || classDesc.version == 48
                || classDesc.version == 49 || classDesc.version == 50 || classDesc.version == 3 * 65536 + 45)) {
            cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);// class files up to Java 6
        } else {
            cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);// Java 7 and above
        }
        return cw;
    }


}
