package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Static helpers shared by the hooks. Also used at runtime (TxTrace names a service with
 * makeMethodFullName), so nothing here holds state.
 */
public class AsmUtil implements Opcodes {

	/**
	 * Adds a method (a bare name, or a name followed by its descriptor) to the set kept for cls.
	 * The key is stored exactly as given.
	 */
	public static void add(Map<String, HookingSet> m, String cls, String method) {
		HookingSet hs = m.get(cls);
		if (hs == null) {
			hs = new HookingSet(cls);
			m.put(cls, hs);
		}
		hs.add(method);
	}

	public static void PUSH(MethodVisitor mv, String value) {
		if (value == null)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitLdcInsn(value);
	}

	public static void PUSH(MethodVisitor mv, int value) {
		// ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + value picks the right
		// one (-1 gives ICONST_M1, 5 gives ICONST_5). Larger values use BIPUSH, then SIPUSH, then
		// LDC.
		if (value >= -1 && value <= 5)
			mv.visitInsn(ICONST_0 + value);
		else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
			mv.visitIntInsn(BIPUSH, value);
		else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
			mv.visitIntInsn(SIPUSH, value);
		else
			mv.visitLdcInsn(Integer.valueOf(value));
	}

	public static void PUSHNULL(MethodVisitor mv) {
		mv.visitInsn(ACONST_NULL);
	}

	/**
	 * The local slot of the first String argument, counting "this" and the two slots of long and
	 * double; -1 when there is none.
	 */
	public static int getStringIdx(int access, String desc) {
		return getArgIdx(access, desc, "java.lang.String");
	}

	/**
	 * The local slot of the first argument of the given (dotted) type, as getStringIdx counts.
	 */
	public static int getArgIdx(int access, String desc, String className) {
		Type[] args = Type.getArgumentTypes(desc);
		// Slot 0 holds "this" in an instance method.
		int idx = isStatic(access) ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			// getClassName is dotted, and arrays read "java.lang.String[]", so a String[] argument
			// does not match.
			if (className.equals(args[i].getClassName()))
				return idx;
			// long and double take two slots. For (JLjava/lang/String;)V in an instance method, J
			// is at 1 and the String at 3.
			idx += args[i].getSize();
		}
		return -1;
	}

	public static boolean isSpecial(String methodName) {
		return "<init>".equals(methodName) || "<clinit>".equals(methodName);
	}

	public static boolean isAbstract(int access) {
		return (access & ACC_ABSTRACT) != 0;
	}

	public static boolean isStatic(int access) {
		return (access & ACC_STATIC) != 0;
	}

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/**
	 * "pkg.Class.method(java.lang.String,int)" from an internal or dotted class name and a method
	 * descriptor.
	 */
	public static String makeMethodFullName(String className, String methodName, String desc) {
		StringBuilder sb = new StringBuilder();
		// For example, "a/B", "m", "(Ljava/lang/String;I)V" gives "a.B.m(java.lang.String,int)".
		// The return type is left out.
		sb.append(className.replace('/', '.')).append('.').append(methodName).append('(');
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(args[i].getClassName());
		}
		return sb.append(')').toString();
	}

	/**
	 * Replaces the primitive value on top of the stack by its wrapper; references are left as they
	 * are.
	 */
	public static void box(MethodVisitor mv, Type type) {
		String owner;
		switch (type.getSort()) {
		case Type.BOOLEAN:
			owner = "java/lang/Boolean";
			break;
		case Type.CHAR:
			owner = "java/lang/Character";
			break;
		case Type.BYTE:
			owner = "java/lang/Byte";
			break;
		case Type.SHORT:
			owner = "java/lang/Short";
			break;
		case Type.INT:
			owner = "java/lang/Integer";
			break;
		case Type.FLOAT:
			owner = "java/lang/Float";
			break;
		case Type.LONG:
			owner = "java/lang/Long";
			break;
		case Type.DOUBLE:
			owner = "java/lang/Double";
			break;
		default:
			return;
		}
		// For example, INT calls Integer.valueOf (I)Ljava/lang/Integer;.
		mv.visitMethodInsn(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false);
	}

	/**
	 * Copies the value on top of the stack (about to be returned) and boxes the copy, leaving
	 * [value, Object]. A void method leaves [null].
	 */
	public static void dupBoxed(MethodVisitor mv, Type type) {
		if (type.getSort() == Type.VOID) {
			mv.visitInsn(ACONST_NULL);
			return;
		}
		// long and double fill two stack words and need DUP2.
		mv.visitInsn(type.getSize() == 2 ? DUP2 : DUP);
		box(mv, type);
	}

	/**
	 * The load instruction for a local of the given type (ILOAD, LLOAD, FLOAD, DLOAD or ALOAD).
	 */
	public static int getLoadOpcode(Type type) {
		// boolean, byte, char and short all load with ILOAD.
		return type.getOpcode(ILOAD);
	}

	/**
	 * Pushes an Object[] holding the method's arguments, primitives boxed.
	 */
	public static void pushArgArray(MethodVisitor mv, int access, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		// Each element runs DUP array, index, value, AASTORE, which leaves the array on top for
		// the next element.
		PUSH(mv, args.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		int idx = isStatic(access) ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			mv.visitInsn(DUP);
			PUSH(mv, i);
			mv.visitVarInsn(getLoadOpcode(args[i]), idx);
			box(mv, args[i]);
			mv.visitInsn(AASTORE);
			// long and double arguments advance two slots.
			idx += args[i].getSize();
		}
	}

	/**
	 * Pushes "this", or null in a static method.
	 */
	public static void pushThis(MethodVisitor mv, int access) {
		if (isStatic(access))
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitVarInsn(ALOAD, 0);
	}
}
