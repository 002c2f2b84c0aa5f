package unnamed;

/**
 * A handle on a scheduled job or pending request.
 */
public interface Frame {
    /**
     * Stops further runs; true if runs were left.
     */
    boolean cancel();

    /**
     * True once no runs are left.
     */
    boolean isDone();
}
