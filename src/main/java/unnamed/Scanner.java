package unnamed;

/**
 * A font: metrics and text measuring.
 */
public interface Scanner {
    /**
     * Line height.
     */
    int lineHeight();

    /**
     * Width in pixels of text[start..end).
     */
    int measure(String text, int start, int end);

    /**
     * Ascent.
     */
    int ascent();

    /**
     * Descent.
     */
    int descent();
}
