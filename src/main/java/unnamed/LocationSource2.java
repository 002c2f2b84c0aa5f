package unnamed;

/**
 * The location service (context.gps).
 */
public interface LocationSource2 {
    /** The Lua names of the provider kinds at indexes 1-3 of getSupported(). */
    String[] SOURCES = { null, "satellite", "cell", "network" };

    /**
     * Reports to sink after delayMs, then every intervalMs, count times. Returns null when no
     * provider is enabled.
     */
    Frame requestFix(GpsSink sink, int delayMs, int intervalMs, int count);

    /** Which provider kinds are enabled: index 1 satellite, 2 cell, 3 network. */
    boolean[] getSupported();
}
