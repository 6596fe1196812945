package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.trace.MethodStat;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.HashUtil;

/**
 * Call count, time and errors per method, for hook_method_stat_patterns, _supers and _interfaces
 * (ConfMethodStat). Each method gets its MethodStat slot when it is hooked; once the table is full
 * further methods are left unchanged.
 */
public class MethodStatASM extends HookingASM {
	private static final String METHOD_STAT = MethodStat.class.getName().replace('.', '/');

	public MethodStatASM() {
		super("method-stat", ConfMethodStat.hook_method_stat_patterns, ConfMethodStat.hook_method_stat_supers,
				ConfMethodStat.hook_method_stat_interfaces);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		String name = AsmUtil.makeMethodFullName(className, methodName, desc);
		// The slot is taken at hook time, so a method uses up a table entry even if it is never
		// called. A negative idx leaves the method unchanged.
		int idx = MethodStat.add(HashUtil.hash(name), name);
		if (idx < 0)
			return mv;
		return new MethodStatMV(access, desc, mv, idx);
	}

	/**
	 * MethodStat.start(slot) at entry, MethodStat.end(stat, thrown) at every exit.
	 */
	static class MethodStatMV extends AroundMV {
		private int slot;
		private int statIdx;

		MethodStatMV(int access, String desc, MethodVisitor mv, int slot) {
			super(access, desc, mv);
			this.slot = slot;
		}

		protected void onEnter() {
			// The slot is a constant in the bytecode, so no lookup by name happens on each call.
			AsmUtil.PUSH(mv, slot);
			mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, "start", "(I)Ljava/lang/Object;", false);
			// stat is kept in a local so that every exit ends the same entry.
			statIdx = storeNewLocal("java/lang/Object");
		}

		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
			// [t] -> [t, stat, t]: end takes the copy, and the original is rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			end();
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
