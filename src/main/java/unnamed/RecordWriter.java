package unnamed;

/**
 * The event sink of one Output; each call becomes one aio event for the Lua callback.
 */
public interface RecordWriter {
    /** Opened (OPENED). */
    void begin(Output o);

    /**
     * Data (DATA). Returns null when the data was taken; otherwise the Frame of a delivery still
     * pending, and the same range must be offered again once that Frame is done.
     */
    Frame readChunk(Output o, byte[] b, int off, int len);

    /** End of data, or a read request completed (EOD). */
    void rewind(Output o);

    /** A queued block was written (WRITTEN). */
    void seekStart(Output o);

    /** A seek is done at pos (SEEKED). */
    void writeLong(Output o, long pos);

    /** The file size (SIZE). */
    void skipLong(Output o, long size);

    /** A directory entry or a root (DIR). */
    void writeText(Output o, String name);

    /** A file entry (FILE). */
    void writeName(Output o, String name);

    /** Directory details, each row {name, size, "file"/"dir", mtime ms} (DETAILS). */
    void writeRows(Output o, String[][] rows);

    /** A directory was made (CREATED). */
    void seekEnd(Output o);

    /** A file or directory was deleted (REMOVED). */
    void unlock(Output o);

    /** The HTTP status (HTTP_STATUS) and the response headers as name/value pairs (HTTP_HEADERS). */
    void writeTable(Output o, int status, String[][] headers);

    /** code < 0: an error (ERROR) with its code and text; code 0: the SMS was sent (SMS_SENT). */
    void writeString(Output o, int code, String msg);

    /** Closed (CLOSED). */
    void finish(Output o);

    /** The SMS was sent (SMS_SENT). */
    void messageSent(Output o);
}
