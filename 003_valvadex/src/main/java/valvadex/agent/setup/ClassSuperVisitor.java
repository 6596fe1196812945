package valvadex.agent.setup;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

/**
 * Reads the header of one class for ClassSuperFinder and prints the class, with the jar it came
 * from, when its direct superclass or one of its interfaces is f_inf (a name with slashes, e.g.
 * java/lang/Runnable). Methods and fields are not visited.
 */
public class ClassSuperVisitor extends ClassVisitor implements Opcodes {

	public String jar;
	public String f_inf;
	protected boolean found;

	public ClassSuperVisitor() {
		super(ASM9);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		String how = null;
		// f_inf must be set before the first visit. superName is null only for java/lang/Object,
		// and equals(null) is false, so that class falls through to the interfaces.
		if (f_inf.equals(superName)) {
			how = "extends";
		} else if (interfaces != null) {
			for (String inf : interfaces) {
				if (f_inf.equals(inf)) {
					how = "implements";
					break;
				}
			}
		}
		if (how == null) {
			return;
		}
		// Set only on a match and never cleared here.
		found = true;
		System.out.println(c(name) + " " + how + " " + c(f_inf) + "  " + AnsiPrint.yellow(jar));
	}

	private static String c(String name) {
		// Internal names use slashes: java/lang/Runnable prints as java.lang.Runnable.
		return name.replace('/', '.');
	}
}
