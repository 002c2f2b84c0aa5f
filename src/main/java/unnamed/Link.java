package unnamed;

/**
 * An animation track: a value that changes over time.
 */
public interface Link {
    /**
     * The value at the time last advanced to.
     */
    int getValue();

    /**
     * Starts this track from the previous one's value at the given time.
     */
    void attach(Link previous, int time);

    /**
     * Advances to the given time; true while the value is changing.
     */
    boolean advanceTo(int time);

    /**
     * The slope, in value change per 1000 time units.
     */
    int getSlope();
}
