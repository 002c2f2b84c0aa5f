package unnamed;

/**
 * Where FileCache reports the result of an operation that was given a sink.
 */
public interface CommandSink {
    /** The operation succeeded. */
    void start();

    /** The result of fetch: the data stored under key, or null. */
    void inject(String key, ByteSlice data);

    /** The result of keys. */
    void setServers(String[] keys);

    /** The operation failed with error. */
    void delete(String error);
}
