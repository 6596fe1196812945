/*
 * Selects the two JDK file stream classes for rewriting: reserved reports them, and transform
 * wraps only those two in FileOpenCV while the file hook flag is on.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class FileOpenASM extends IASM implements Opcodes {
	public HashSet<String> target = new HashSet<>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public FileOpenASM() {
		target.add("java/io/FileInputStream");
		target.add("java/io/FileOutputStream");

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// With the flag off, every class passes through unchanged, targets included.
		if (!ConfHook.hook_file_enabled)
			return cv;

		if (target.contains(className)) {
			return new FileOpenCV(cv, className);
		}

		return cv;
	}
}
