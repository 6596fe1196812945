package valvadex.agent;

/**
 * Header of the class being transformed, read once by AgentTransformer before the hooks run.
 * Names are internal (slash) names; interfaces is never null for a class read from bytes.
 */
public class ClassDesc {
	/**
	 * Fields nobody sets stay 0 or null. A null classfileBuffer makes CompletableFutureASM skip
	 * the class.
	 */
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class classBeingRedefined;
	/** The class file as the transformer received it. */
	public byte[] classfileBuffer;
}
