/*
 * Holds the bundled ASM library version as a public, mutable static string.
 */
package valvadex;

public class ASMVersion {
    public static String version = "9.5";
}
