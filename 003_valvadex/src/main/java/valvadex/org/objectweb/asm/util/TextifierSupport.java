package valvadex.org.objectweb.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.Label;

/**
 * Common functionality for Textifiers and other Textifiables classes.
 */
public interface TextifierSupport {

    /**
     * Prints a disassembled view of the given element to the given
     * StringBuilder.
     *
     * @param stringBuilder a StringBuilder.
     * @param labelNames map of label instances to their names. These labels are named l0,
     *         l1, etc. in the disassembled code.
     */
    void textify(StringBuilder stringBuilder, Map<Label, String> labelNames);

}
