/*
 * Base type for the class selectors: each reports its class names through reserved and, in
 * transform, returns either the given visitor or a wrapper around it. It also fixes the ASM API
 * level, API, once at class load, and the visitors here pass that level to their superclass.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public abstract class IASM {
    /**
     * isASM4 and asmVer must stay declared above API, because API's initializer reads them and a
     * field declared later would still be null or false.
     */
    public static boolean isASM4 = "true".equalsIgnoreCase(System.getProperty("asm4"));

    public static String asmVer = System.getProperty("asm", "0");
    public static int API = getApi();

    private static int getApi() {
            try {
                // An asm property of 4 to 9 picks that level directly; the default "0", or text
                // that fails to parse, falls through to the version checks, so asm=3 and asm=x
                // both fall through.
                int n = Integer.parseInt(asmVer);
                switch (n) {
                    case 4:
                        return Opcodes.ASM4;
                    case 5:
                        return Opcodes.ASM5;
                    case 6:
                        return Opcodes.ASM6;
                    case 7:
                        return Opcodes.ASM7;
                    case 8:
                        return Opcodes.ASM8;
                    case 9:
                        return Opcodes.ASM9;
                    default:
                        break;
                }
            } catch (Exception ignore) {
            }
    
            // Java 17 to 20 is tested first, so on those versions the asm4 property has no effect;
            // a version matched by no branch gets ASM9.
            if (SystemUtil.IS_JAVA_17 || SystemUtil.IS_JAVA_18 || SystemUtil.IS_JAVA_19 || SystemUtil.IS_JAVA_20) {
                return Opcodes.ASM9;
            } else if (SystemUtil.IS_JAVA_1_5 || isASM4) {
                return Opcodes.ASM4;
            } else if (SystemUtil.IS_JAVA_1_6 || SystemUtil.IS_JAVA_1_7 || SystemUtil.IS_JAVA_1_8) {
                return Opcodes.ASM6;
            } else if (SystemUtil.IS_JAVA_9 || SystemUtil.IS_JAVA_10 || SystemUtil.IS_JAVA_11 || SystemUtil.IS_JAVA_12 || SystemUtil.IS_JAVA_13 || SystemUtil.IS_JAVA_14) {
                return Opcodes.ASM7;
            } else if (SystemUtil.IS_JAVA_15 || SystemUtil.IS_JAVA_16) {
                return Opcodes.ASM8;
            }
            return Opcodes.ASM9;
        }
    
    public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

    public abstract void reserved(ReservedSet classSet);
    
    public static String getAsm() {
        switch (API) {
            case Opcodes.ASM4:
                return "asm4";
            case Opcodes.ASM5:
                return "asm5";
            case Opcodes.ASM6:
                return "asm6";
            case Opcodes.ASM7:
                return "asm7";
            case Opcodes.ASM8:
                return "asm8";
            case Opcodes.ASM9:
                return "asm9";
            default:
                // Reached only if API holds a value outside ASM4 to ASM9, which getApi never
                // returns.
                return "asm0";
        }
    }
    
}
