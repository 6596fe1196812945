package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.CompletableFutureTrace;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Carries the transaction into CompletableFuture stages. CompletableFuture is a JDK class and is
 * not hooked itself; instead, in the application's classes, the Supplier, Runnable or Consumer
 * handed to supplyAsync, runAsync, thenAcceptAsync and thenRunAsync is first passed through
 * CompletableFutureTrace.trace, which makes the work a branch of the calling transaction. Only
 * classes whose class file names CompletableFuture or CompletionStage are rewritten.
 */
public class CompletableFutureASM extends IASM implements Opcodes {
	private static final String TRACE = CompletableFutureTrace.class.getName().replace('.', '/');
	private static final String FUTURE = "java/util/concurrent/CompletableFuture";
	private static final String STAGE = "java/util/concurrent/CompletionStage";

	private static final HashSet<String> methods = new HashSet<String>();
	private static final HashSet<String> functions = new HashSet<String>();
	static {
		methods.add("supplyAsync");
		methods.add("runAsync");
		methods.add("thenAcceptAsync");
		methods.add("thenRunAsync");
		functions.add("java/util/function/Supplier");
		functions.add("java/lang/Runnable");
		functions.add("java/util/function/Consumer");
	}

	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both conditions are checked before anything is logged or wrapped.
		if (ConfHook.hook_async_enabled == false || refersToFuture(classDesc) == false)
			return cv;
		Logger.println("BCI", "async " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Abstract and native methods have no code to rewrite.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				return new FutureMV(access, desc, mv);
			}
		};
	}

	/**
	 * Wraps the function argument of the async calls; the Executor of the two argument forms is
	 * kept in a local meanwhile.
	 */
	static class FutureMV extends LocalVariablesSorter {
		FutureMV(int access, String desc, MethodVisitor mv) {
			super(API, access, desc, mv);
		}

		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
			if ((FUTURE.equals(owner) || STAGE.equals(owner)) && methods.contains(name)) {
				Type[] args = Type.getArgumentTypes(desc);
				// Matched forms are the function alone or the function plus an Executor, e.g.
				// supplyAsync(Supplier) and thenAcceptAsync(Consumer, Executor). For instance
				// methods the receiver stays below, untouched.
				if (args.length >= 1 && args.length <= 2 && functions.contains(args[0].getInternalName())) {
					int exec = -1;
					// The Executor is on top, above the function. With stage, fn, exec on the
					// stack, exec is stored, fn is wrapped, and exec is loaded back, giving stage,
					// fn', exec.
					if (args.length == 2) {
						exec = newLocal(args[1]);
						mv.visitVarInsn(ASTORE, exec);
					}
					String fn = args[0].getDescriptor();
					// trace takes and returns the same interface type, so the original call's
					// descriptor and stack still fit.
					mv.visitMethodInsn(INVOKESTATIC, TRACE, "trace", "(" + fn + ")" + fn, false);
					if (exec >= 0)
						mv.visitVarInsn(ALOAD, exec);
				}
			}
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}

	private static final byte[][] NAMES = { FUTURE.getBytes(), STAGE.getBytes() };

	/**
	 * Looks for the two names in the class file the transformer was given; classes of the boot
	 * loader are left alone.
	 */
	private static boolean refersToFuture(ClassDesc classDesc) {
		byte[] b = classDesc.classfileBuffer;
		// A null hookingCtx is taken as a boot loader class, which is left alone.
		if (b == null || AgentTransformer.hookingCtx.get() == null)
			return false;
		for (int n = 0; n < NAMES.length; n++) {
			if (indexOf(b, NAMES[n]) >= 0)
				return true;
		}
		return false;
	}

	private static int indexOf(byte[] b, byte[] name) {
		// If the name is longer than the buffer, last is negative, the loop never runs, and the
		// result is -1.
		int last = b.length - name.length;
		for (int i = 0; i <= last; i++) {
			int j = 0;
			while (j < name.length && b[i + j] == name[j])
				j++;
			if (j == name.length)
				return i;
		}
		return -1;
	}
}
