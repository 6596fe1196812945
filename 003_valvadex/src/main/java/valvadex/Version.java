package valvadex;

/**
 * The agent's version, as Logger, the boot pack and the log print it.
 */
public class Version {
	private static final String VERSION = "1.0.0";

	/**
	 * The Implementation-Version of the agent jar's manifest, or the built-in version when the
	 * classes do not run from that jar.
	 */
	public static String getFullVersion() {
		Package pkg = Version.class.getPackage();
		// The package is null, or has no Implementation-Version, when the classes are not loaded
		// from a jar with that manifest entry.
		String v = pkg == null ? null : pkg.getImplementationVersion();
		return v == null ? VERSION : v;
	}
}
