package unnamed;

/**
 * The scheduler as callers see it: queues handlers on the script thread and tells the app time.
 */
public interface Invoker {
    /**
     * Queues the handler to run once, as soon as possible.
     */
    Frame invoke(Handler2 callback, Object[] args);

    /**
     * Registers a shutdown hook: the handler runs once shutdown() begins.
     */
    Frame addShutdownHook(Handler2 callback, Thread thread, Object[] args);

    /**
     * Runs the handler after delay ms, then every period ms, count times (0 = no limit).
     */
    Frame startJob(Handler2 callback, Object[] args, int delay, int period, int count);

    /**
     * Runs the handler now on the caller's thread, never alongside a scheduled task.
     */
    void submit(Handler2 callback, Object[] args);

    void shutdown();

    /**
     * Milliseconds since the scheduler started.
     */
    int elapsedMillis();
}
