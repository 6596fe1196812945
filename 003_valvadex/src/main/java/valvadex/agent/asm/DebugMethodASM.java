package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.ProfileUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A DEBUG message naming the method in the profile each time a method of
 * hook_debug_method_patterns is entered inside a transaction.
 */
public class DebugMethodASM extends IASM implements Opcodes {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String PROFILE_UTIL = ProfileUtil.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = "valvadex/agent/trace/TraceContext";

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_debug_method_patterns);
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.find(target, none, none, className, classDesc);
		if (mset == null)
			return cv;
		return new HookingCV(cv, mset, className, "debug-method") {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
				return new MethodVisitor(API, mv) {
					// ctx = TxTrace.getTraceContext(); if (ctx != null) ProfileUtil.debug(ctx, name);
					public void visitCode() {
						super.visitCode();
						Label none = new Label();
						Label done = new Label();
						mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "getTraceContext", "()L" + TRACE_CONTEXT + ";", false);
						mv.visitInsn(DUP);
						mv.visitJumpInsn(IFNULL, none);
						AsmUtil.PUSH(mv, name);
						mv.visitMethodInsn(INVOKESTATIC, PROFILE_UTIL, "debug", "(L" + TRACE_CONTEXT + ";Ljava/lang/String;)V",
								false);
						mv.visitJumpInsn(GOTO, done);
						mv.visitLabel(none);
						mv.visitInsn(POP);
						mv.visitLabel(done);
					}
				};
			}
		};
	}
}
