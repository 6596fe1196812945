/*
 * Weaves calls into matched methods that hand the call to the trace-helper plugins. On entry it
 * builds a HookArgs from the dotted class name, method name, descriptor, receiver and boxed
 * arguments, and passes it with the current trace context to PluginTraceHelperStart.process.
 * Before every return it boxes a copy of the returned value into a HookReturn for
 * PluginTraceHelperEnd.process. TraceHelperMV does both, switched by its start and end flags, so
 * the start-only and end-only variants reuse it.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Hands configured methods to the TraceHelperStart and TraceHelperEnd plugins, which decide what
 * to trace of them: the methods of hook_trace_helper_patterns at both ends,
 * hook_trace_helper_start_patterns (TraceHelperStartASM) on entry only and
 * hook_trace_helper_end_patterns (TraceHelperEndASM) on return only. The plugins get the thread's
 * transaction (or null) with the call as HookArgs on entry and as HookReturn on return.
 */
public class TraceHelperASM extends HookingASM {
	/**
	 * Internal names with slashes, as type and method instructions need, taken from the classes
	 * themselves.
	 */
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = TraceContext.class.getName().replace('.', '/');
	private static final String HOOK_ARGS = HookArgs.class.getName().replace('.', '/');
	private static final String HOOK_RETURN = HookReturn.class.getName().replace('.', '/');
	private static final String PLUGIN_START = PluginTraceHelperStart.class.getName().replace('.', '/');
	private static final String PLUGIN_END = PluginTraceHelperEnd.class.getName().replace('.', '/');

	public TraceHelperASM() {
		super("trace-helper", ConfHook.hook_trace_helper_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// Both flags set: the method is reported on entry and on return.
		return new TraceHelperMV(mv, access, className, methodName, desc, true, true);
	}

	/**
	 * On entry: PluginTraceHelperStart.process(TxTrace.getTraceContext(), new HookArgs(class,
	 * method, desc, this, args)); before each xRETURN: PluginTraceHelperEnd.process(
	 * TxTrace.getTraceContext(), new HookReturn(class, method, desc, this, returned)).
	 */
	static class TraceHelperMV extends LocalVariablesSorter {
		private int access;
		private String className;
		private String methodName;
		private String desc;
		private boolean start;
		private boolean end;
		private Type returnType;
		/**
		 * Stays -1 until the first return instruction; one slot is then taken and shared by every
		 * return in the method.
		 */
		private int returnIdx = -1;

		TraceHelperMV(MethodVisitor mv, int access, String className, String methodName, String desc, boolean start,
				boolean end) {
			// LocalVariablesSorter lets newLocal hand out a slot beyond the method's own locals,
			// so the stored return value never overwrites one of them.
			super(API, access, desc, mv);
			this.access = access;
			// Dotted, because it is pushed as a string constant into HookArgs and HookReturn.
			this.className = className.replace('/', '.');
			this.methodName = methodName;
			this.desc = desc;
			this.start = start;
			this.end = end;
			this.returnType = Type.getReturnType(desc);
		}

		public void visitCode() {
			super.visitCode();
			if (start == false)
				return;
			// The context is pushed first so it lies under the HookArgs when process(context,
			// args) is called: [ctx] → NEW, DUP → [ctx, ha, ha] → four call values and the array →
			// constructor → [ctx, ha] → process → empty.
			getTraceContext();
			mv.visitTypeInsn(NEW, HOOK_ARGS);
			mv.visitInsn(DUP);
			pushCall();
			AsmUtil.pushArgArray(mv, access, desc);
			mv.visitMethodInsn(INVOKESPECIAL, HOOK_ARGS, "<init>",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V", false);
			mv.visitMethodInsn(INVOKESTATIC, PLUGIN_START, "process", "(L" + TRACE_CONTEXT + ";L" + HOOK_ARGS + ";)V",
					false);
		}

		public void visitInsn(int opcode) {
			// IRETURN through RETURN are consecutive opcodes, covering the int, long, float,
			// double, reference and void returns.
			if (end && opcode >= IRETURN && opcode <= RETURN) {
				// For a long return, [J] becomes [J, J] after DUP2, then [J, Long] after valueOf;
				// a void method leaves just [null].
				AsmUtil.dupBoxed(mv, returnType);
				if (returnIdx < 0)
					returnIdx = newLocal(Type.getObjectType("java/lang/Object"));
				// The boxed copy is parked in a local so the context and HookReturn can be pushed
				// beneath it in constructor-argument order, while the original value stays on the
				// stack for the return.
				mv.visitVarInsn(ASTORE, returnIdx);
				getTraceContext();
				mv.visitTypeInsn(NEW, HOOK_RETURN);
				mv.visitInsn(DUP);
				pushCall();
				// Stack is now [value, ctx, hr, hr, class, method, desc, this, returned]; the
				// constructor and process consume all but the value.
				mv.visitVarInsn(ALOAD, returnIdx);
				mv.visitMethodInsn(INVOKESPECIAL, HOOK_RETURN, "<init>",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V", false);
				mv.visitMethodInsn(INVOKESTATIC, PLUGIN_END, "process", "(L" + TRACE_CONTEXT + ";L" + HOOK_RETURN + ";)V",
						false);
			}
			super.visitInsn(opcode);
		}

		private void getTraceContext() {
			mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "getTraceContext", "()L" + TRACE_CONTEXT + ";", false);
		}

		/** class, method, desc, this */
		private void pushCall() {
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, methodName);
			AsmUtil.PUSH(mv, desc);
			// In a static method null stands in for the receiver.
			AsmUtil.pushThis(mv, access);
		}
	}
}
