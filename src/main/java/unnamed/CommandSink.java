package unnamed;

/**
 * Where FileCache reports the result of an operation that was given a sink.
 */
public interface CommandSink {
    /** The operation succeeded. */
    void onSuccess();

    /** The result of fetch: the data stored under key, or null. */
    void onData(String key, ByteSlice data);

    /** The result of keys. */
    void onKeys(String[] keys);

    /** The operation failed with error. */
    void onError(String error);
}
