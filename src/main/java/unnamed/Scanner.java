package unnamed;

/**
 * A font: metrics and text measuring.
 */
public interface Scanner {
    /**
     * Line height.
     */
    int size();

    /**
     * Width in pixels of text[start..end).
     */
    int lookup(String text, int start, int end);

    /**
     * Ascent.
     */
    int limit();

    /**
     * Descent.
     */
    int offset();
}
