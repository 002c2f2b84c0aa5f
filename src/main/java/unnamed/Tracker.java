package unnamed;

/**
 * Holds a screen's root drawable and size.
 */
public interface Tracker {
    /**
     * Width.
     */
    int getState();

    void setConfig(Visitor root);

    /**
     * Height.
     */
    int getLimit();
}
