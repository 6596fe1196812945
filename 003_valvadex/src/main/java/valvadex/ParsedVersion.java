/*
 * Parses a version string such as "1.8_292 b10" into major, minor, revision and build fields, and
 * toString joins them back in that layout. parse returns null if any step throws.
 */
package valvadex;

import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

public class ParsedVersion {
    public int major;
    public int minor;
    public String revision;
    public String build;

    public String toString() {
        return major + "." + minor + "_" + revision + " " + build;
    }

    public static ParsedVersion parse(String v) {
        try {
            ParsedVersion pv = new ParsedVersion();
            v = StringUtil.trimEmpty(v);
            int x = v.indexOf(' ');
            if (x > 0) {
                // Only the text before the first space is split into numbers. For "1.8_292 b10"
                // the build is "b10", and "1.8_292" gives major 1, minor 8 and revision "292".
                setVersion(pv, v.substring(0, x).trim());
                pv.build = v.substring(x + 1).trim();
            } else {
                setVersion(pv, v);
            }
            return pv;
        } catch (Exception e) {
        }
        return null;
    }

    private static void setVersion(ParsedVersion pv, String version) {
        String[] s = StringUtil.tokenizer(version, "._");
        pv.major = toInt(s, 0);
        pv.minor = toInt(s, 1);
        // Revision is null when there are fewer than three tokens.
        pv.revision = s.length > 2 ? s[2] : null;
    }

    /**
     * Components that are missing default to 0, so "7" parses as major 7 and minor 0.
     */
    private static int toInt(String[] s, int i) {
        if (i < s.length) {
            return CastUtil.cint(s[i]);
        }
        return 0;
    }
}
