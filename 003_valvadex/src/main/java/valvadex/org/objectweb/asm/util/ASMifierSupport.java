package valvadex.org.objectweb.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.Label;

/**
 * Common functionality for ASMifiers and other ASMifiable classes.
 */
public interface ASMifierSupport {

    /**
     * Prints the ASM source code to generate the given element to the given
     * StringBuilder.
     *
     * @param stringBuilder a StringBuilder.
     * @param variableName the name of the variable that will be used to
     *        represent the element to print.
     * @param labelNames map of label instances to their names. These labels are named l0,
     *         l1, etc. in the printed code.
     */
    void asmify(StringBuilder stringBuilder, String variableName, Map<Label, String> labelNames);

}
