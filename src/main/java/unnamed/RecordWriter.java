package unnamed;

/**
 * The event sink of one Output; each call becomes one aio event for the Lua callback.
 */
public interface RecordWriter {
    /** Opened (OPENED). */
    void onOpened(Output o);

    /**
     * Data (DATA). Returns null when the data was taken; otherwise the Frame of a delivery still
     * pending, and the same range must be offered again once that Frame is done.
     */
    Frame onData(Output o, byte[] b, int off, int len);

    /** End of data, or a read request completed (EOD). */
    void onEndOfData(Output o);

    /** A queued block was written (WRITTEN). */
    void onWritten(Output o);

    /** A seek is done at pos (SEEKED). */
    void onSeeked(Output o, long pos);

    /** The file size (SIZE). */
    void onSize(Output o, long size);

    /** A directory entry or a root (DIR). */
    void onDir(Output o, String name);

    /** A file entry (FILE). */
    void onFile(Output o, String name);

    /** Directory details, each row {name, size, "file"/"dir", mtime ms} (DETAILS). */
    void onDetails(Output o, String[][] rows);

    /** A directory was made (CREATED). */
    void onCreated(Output o);

    /** A file or directory was deleted (REMOVED). */
    void onRemoved(Output o);

    /** The HTTP status (HTTP_STATUS) and the response headers as name/value pairs (HTTP_HEADERS). */
    void onHttpResponse(Output o, int status, String[][] headers);

    /** code < 0: an error (ERROR) with its code and text; code 0: the SMS was sent (SMS_SENT). */
    void onResult(Output o, int code, String msg);

    /** Closed (CLOSED). */
    void onClosed(Output o);

    /** The SMS was sent (SMS_SENT). */
    void messageSent(Output o);
}
