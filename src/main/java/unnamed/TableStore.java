package unnamed;

/**
 * The aio service (context.aio): opens sockets, HTTP requests, SMS, files and directory
 * operations, each reporting to its RecordWriter.
 */
public interface TableStore {
    /** TCP to host:port, connecting within timeoutMs. */
    Output open(String host, int port, RecordWriter l, int timeoutMs, EntryRecord o);

    /** A connected UDP socket to host:port. */
    Output open(String host, int port, RecordWriter l, EntryRecord o);

    /** One HTTP request. */
    Output open(String url, RecordWriter l, String[][] headers, ByteSlice body, String method, int timeoutMs, EntryRecord o);

    /** Sends text as an SMS to the number to. */
    Output open(String to, String text, RecordWriter l);

    /** Opens a file; mode 1 read, 2 write, 3 read+write, 4 append, 8 truncate. The boolean is unused. */
    Output open(String path, int mode, RecordWriter l, boolean unused);

    /** Lists a directory, or the roots when path is null; details gives one table of rows. */
    Output open(String path, RecordWriter l, boolean details);

    /** Deletes a file. */
    void remove(String path, RecordWriter l);

    /** Deletes a directory. */
    void rmdir(String path, RecordWriter l);

    /** Makes a directory. */
    void mkdir(String path, RecordWriter l);

    /** Free bytes as {internal, sd, music, videos}; -1 means unknown. */
    long[] getFreeSpace();
}
