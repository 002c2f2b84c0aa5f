package unnamed;

/**
 * A paint variable: holds the track that gives its current value.
 */
public interface Slot {
    Link getLink();

    void setLink(Link link);
}
