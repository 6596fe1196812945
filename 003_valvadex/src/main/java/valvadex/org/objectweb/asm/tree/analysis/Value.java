package valvadex.org.objectweb.asm.tree.analysis;

/**
 * A semantic value for {@link Analyzer} instances.
 */
public interface Value {

    /**
     * Returns the size of this value in words.
     *
     * @return the size of this value in words (either 1 or 2).
     */
    int getSize();
}
