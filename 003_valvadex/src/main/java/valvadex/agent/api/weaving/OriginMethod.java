package valvadex.agent.api.weaving;

/**
 * Stands for the original body inside a weaving method: the weaving engine (OriginMethodCall)
 * replaces every call to call() with a call to the original method, kept under the package's
 * method prefix, with the woven method's own arguments. The result is the original's return value
 * (boxed when primitive, null for void).
 */
public class OriginMethod {

	/**
	 * Never runs once woven; reaching it means the enclosing method was not woven into a target.
	 */
	public static <T> T call() {
		// Throwing makes an unwoven call fail loudly instead of returning null. The generic return
		// lets the result be assigned to any reference type.
		throw new IllegalStateException("OriginMethod.call() outside a woven method");
	}
}
