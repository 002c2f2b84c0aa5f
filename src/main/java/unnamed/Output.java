package unnamed;

import java.io.IOException;

/**
 * The handle of one asynchronous aio operation: a socket, a file or directory operation, or an SMS.
 * Results arrive at the operation's RecordWriter.
 */
public interface Output {
    /**
     * aio.write: queues a block. On a socket timeoutMs 0 means no deadline; a file ignores it.
     */
    void write(ByteSlice data, int timeoutMs);

    /**
     * aio.read: queues a read of count bytes (files only).
     */
    void read(int count);

    /**
     * aio.seek: queues a seek; whence 16 SEEK_START, 17 SEEK_END, 18 SEEK_CURRENT (files only).
     */
    void seek(long offset, int whence);

    /**
     * aio.size: queues a size request (files only).
     */
    void size();

    /**
     * aio.shutdown: 0 SHUT_RD, 1 SHUT_WR (TCP only).
     */
    void shutdown(int how);

    /**
     * aio.close.
     */
    void close() throws IOException;
}
