package unnamed;

/**
 * A callback run by the scheduler with the arguments it was queued with.
 */
public interface Handler2 {
    void handle(Object[] args);
}
