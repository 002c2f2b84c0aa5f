package unnamed;

/**
 * A screen: its configuration call, repaint counters and id.
 */
public interface Sequence {
    /**
     * Applies the screen configuration flags.
     */
    int configure(int flags, Visitor root);

    /**
     * Repaint counters.
     */
    int[] getLoopCounts();

    /**
     * The screen id.
     */
    int getId();
}
