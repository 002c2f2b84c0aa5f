package unnamed;

/**
 * A screen: its configuration call, repaint counters and id.
 */
public interface Sequence {
    /**
     * Applies the screen configuration flags.
     */
    int visitIndex(int flags, Visitor node);

    /**
     * Repaint counters.
     */
    int[] getIndices();

    /**
     * The screen id.
     */
    int count();
}
