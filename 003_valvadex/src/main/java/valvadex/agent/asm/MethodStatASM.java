package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.trace.MethodStat;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

/**
 * Call count, time and errors per method, for hook_method_stat_patterns, _supers and _interfaces
 * (ConfMethodStat). Each method gets its MethodStat slot when it is hooked; once the table is full
 * further methods are left unchanged.
 */
public class MethodStatASM extends IASM implements Opcodes {
	private static final String METHOD_STAT = MethodStat.class.getName().replace('.', '/');

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfMethodStat.hook_method_stat_patterns);
	private HashMap<String, HookingSet> supers = HookingSet
			.getHookingClassMethodSet(ConfMethodStat.hook_method_stat_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfMethodStat.hook_method_stat_interfaces);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.find(target, supers, interfaces, className, classDesc);
		if (mset == null)
			return cv;
		return new HookingCV(cv, mset, className, "method-stat") {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				String name = AsmUtil.makeMethodFullName(className, methodName, desc);
				int idx = MethodStat.add(HashUtil.hash(name), name);
				if (idx < 0)
					return mv;
				return new MethodStatMV(access, desc, mv, idx);
			}
		};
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
			AsmUtil.PUSH(mv, slot);
			mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, "start", "(I)Ljava/lang/Object;", false);
			statIdx = storeNewLocal("java/lang/Object");
		}

		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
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
