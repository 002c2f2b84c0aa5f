package unnamed;

/**
 * Holds a screen's root drawable and size.
 */
public interface Tracker {
    /**
     * Width.
     */
    int getWidth();

    void setRoot(Visitor root);

    /**
     * Height.
     */
    int getHeight();
}
