/*
 * Reads java.specification.version and os.name once at class load into static flags, and maps
 * class-file versions to Java release names. JAVA_VERSION holds the major number that javaVersion
 * parses; each IS_JAVA_ flag tests one exact value, while IS_JAVA_OVER9 tests a range. The OS
 * flags match prefixes of the lowercased os.name.
 */
package valvadex.util;

/**
 * The running Java version (one exact flag each) and operating system.
 */
public class SystemUtil {
	/**
	 * Declared before the flags below because static fields initialize in text order; moving it
	 * after them would leave every flag comparing against 0.
	 */
	private static final int JAVA_VERSION = javaVersion(System.getProperty("java.specification.version", ""));
	/**
	 * Lowercased once so that every OS flag can compare against lowercase prefixes.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static final boolean IS_JAVA_1_5 = JAVA_VERSION == 5;
	public static final boolean IS_JAVA_1_6 = JAVA_VERSION == 6;
	public static final boolean IS_JAVA_1_7 = JAVA_VERSION == 7;
	public static final boolean IS_JAVA_1_8 = JAVA_VERSION == 8;
	public static final boolean IS_JAVA_9 = JAVA_VERSION == 9;
	public static final boolean IS_JAVA_10 = JAVA_VERSION == 10;
	public static final boolean IS_JAVA_11 = JAVA_VERSION == 11;
	public static final boolean IS_JAVA_12 = JAVA_VERSION == 12;
	public static final boolean IS_JAVA_13 = JAVA_VERSION == 13;
	public static final boolean IS_JAVA_14 = JAVA_VERSION == 14;
	public static final boolean IS_JAVA_15 = JAVA_VERSION == 15;
	public static final boolean IS_JAVA_16 = JAVA_VERSION == 16;
	public static final boolean IS_JAVA_17 = JAVA_VERSION == 17;
	public static final boolean IS_JAVA_18 = JAVA_VERSION == 18;
	public static final boolean IS_JAVA_19 = JAVA_VERSION == 19;
	public static final boolean IS_JAVA_20 = JAVA_VERSION == 20;

	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_LINUX = OS.startsWith("linux");
	public static final boolean IS_MAC = OS.startsWith("mac");
	/**
	 * IS_MAC also holds whenever IS_MAC_OSX does, since both prefixes begin with "mac".
	 */
	public static final boolean IS_MAC_OSX = OS.startsWith("mac os x") || OS.startsWith("macos");
	public static final boolean IS_AIX = OS.startsWith("aix");
	public static final boolean IS_HP_UX = OS.startsWith("hp-ux");
	public static final boolean IS_SUNOS = OS.startsWith("sunos") || OS.startsWith("solaris");

	public static boolean IS_JAVA_OVER9() {
		return JAVA_VERSION >= 9;
	}

	/** "1.8" gives 8, "17" gives 17; 0 when unknown. */
	private static int javaVersion(String spec) {
		// Old-style specs carry a leading "1."; once it is dropped, both schemes leave the major
		// number first.
		if (spec.startsWith("1."))
			spec = spec.substring(2);
		int x = spec.indexOf('.');
		// Keeps only the part before a later dot: "1.8.0" becomes "8.0", then "8".
		if (x > 0)
			spec = spec.substring(0, x);
		return CastUtil.cint(spec);
	}

	/**
	 * The Java release of a class file version (ASM's ClassNode.version, minor version in the
	 * upper 16 bits): 52 gives "1.8", 61 gives "17".
	 */
	public static String getJavaVersion(int classFileVersion) {
		// Masking the low 16 bits drops the minor version: (3 << 16) | 52 still gives major 52.
		int major = classFileVersion & 0xffff;
		// From 53 the release is a plain number, 53 - 44 = 9; 45 to 52 use the "1.x" form, with 45
		// giving "1.1".
		if (major >= 53)
			return Integer.toString(major - 44);
		if (major >= 45)
			return "1." + (major - 44);
		return "unknown(" + major + ")";
	}
}
