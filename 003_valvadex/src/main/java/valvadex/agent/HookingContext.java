/*
 * Groups a class loader, a class name and the class being redefined, the same trio a class
 * transform receives.
 */
package valvadex.agent;

public class HookingContext {
	public ClassLoader loader;
	public String className;
	public Class classBeingRedefined;
	
	public HookingContext(ClassLoader loader, String className, Class classBeingRedefined) {
		super();
		this.loader = loader;
		this.className = className;
		this.classBeingRedefined = classBeingRedefined;
	}

	
}
