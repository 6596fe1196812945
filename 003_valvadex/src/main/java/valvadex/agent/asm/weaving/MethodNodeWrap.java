package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * A method of a ClassNodeX with its position in the class's methods list.
 */
public class MethodNodeWrap {
	/** Leaves every weaving method out when set. */
	public static boolean skip = false;

	/**
	 * Position in the owning ClassNodeX.methods as of buildNormal.
	 */
	public int index;
	public MethodNode method;
	/** Whether isOriginMethodCall holds the result of a scan for OriginMethod.call(). */
	public boolean hasChecked;
	/**
	 * Read only when hasChecked is true; before the scan it is just the default false.
	 */
	public boolean isOriginMethodCall;

	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
	}
}
