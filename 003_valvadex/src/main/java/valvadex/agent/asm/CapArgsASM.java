package valvadex.agent.asm;

import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Puts the arguments of the methods of hook_args_patterns in the profile, as a message step
 * "[Args] pkg.Class.method(..)" made when the method is entered inside a transaction. The texts
 * follow the cap_* settings (see toCapString), which CapReturnASM and CapThisASM share.
 */
public class CapArgsASM extends HookingASM {
	private static final String THIS = CapArgsASM.class.getName().replace('.', '/');

	public CapArgsASM() {
		super("cap-args", ConfHook.hook_args_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, final int access, String className, String methodName,
			final String desc) {
		// A method with no arguments is not hooked, since its message would be empty.
		if (Type.getArgumentTypes(desc).length == 0)
			return mv;
		// The name is built once, when the class is transformed, and pushed as a constant.
		final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
		return new MethodVisitor(API, mv) {
			public void visitCode() {
				super.visitCode();
				// The push order, name and then array, is capArgs's parameter order.
				AsmUtil.PUSH(mv, name);
				AsmUtil.pushArgArray(mv, access, desc);
				mv.visitMethodInsn(INVOKESTATIC, THIS, "capArgs", "(Ljava/lang/String;[Ljava/lang/Object;)V", false);
			}
		};
	}

	/**
	 * Called by the hooked methods on entry.
	 */
	public static void capArgs(String method, Object[] args) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Outside a transaction nothing is recorded, but the hooked method has already built the
		// argument array.
		if (ctx == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(toCapString(args[i]));
		}
		TxMessage.trace(ctx, "[Args] " + method, sb.toString());
	}

	/**
	 * Matches sequences such as ESC[31m or ESC[0;1m: ESC, '[', digits or ';', then one letter.
	 */
	private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*[A-Za-z]");

	/**
	 * The text of a captured value: ANSI escape sequences removed when cap_erase_ansi_enabled, and
	 * a text longer than cap_string_length cut to that length. With cap_string_cut_first_length
	 * set (below the length) the cut keeps that many characters of the start and the rest from
	 * the end, joined by "..."; otherwise it keeps the start. A toString that fails gives the
	 * class name and the error.
	 */
	static String toCapString(Object o) {
		String s;
		try {
			s = String.valueOf(o);
		} catch (Throwable t) {
			// o is not null here, since String.valueOf(null) gives "null" without calling
			// toString.
			s = o.getClass().getName() + " " + t;
		}
		Configure conf = Configure.getInstance();
		if (conf.cap_erase_ansi_enabled)
			s = ANSI.matcher(s).replaceAll("");
		int max = conf.cap_string_length;
		// A length of 0 or less turns cutting off.
		if (max <= 0 || s.length() <= max)
			return s;
		int first = conf.cap_string_cut_first_length;
		if (first > 0 && first < max)
			return s.substring(0, first) + "..." + s.substring(s.length() - (max - first));
		// With max 10 and no usable first length, the result is the first 10 characters plus
		// "...".
		return s.substring(0, max) + "...";
	}
}
