/*
 * Drives one connection of kind 1 (stream socket), 2 (datagram) or 3 (HTTP request) on its own
 * threads, and delegates opening, sending and releasing handles to a NetConnectionThread manager.
 * The constructor numbers the socket and enqueues it with the manager, and start() launches the
 * reader thread. That thread opens the handle, reports onOpened, starts a writer thread for kinds
 * 1 and 2, and reads until end of data, close or cancel. write() queues blocks in order for the
 * writer, with an optional shared deadline. The queue's monitor guards the queue, writeDeadline,
 * stopRequested and the setting of closed, and the listener receives every result.
 */
package com.symerex.client.sys.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

import unnamed.ByteSlice;
import unnamed.CacheException;
import unnamed.EntryRecord;
import unnamed.Frame;
import unnamed.Handler2;
import unnamed.Output;
import unnamed.RecordWriter;

// concrete connection handle

public final class NetSocket implements Output, Runnable, Handler2 {
    /**
     * Receives onOpened, onData, onWritten, onHttpResponse, onEndOfData, onResult for errors, and
     * onClosed.
     */
    private final RecordWriter listener;
    /**
     * Manager-defined handle set by the reader thread. While it is null, close releases nothing.
     */
    private Object handle;
    private final NetConnectionThread manager;
    private InputStream input;
    private OutputStream output;
    /**
     * Used first-in first-out: write pushes to the end and dequeue takes element 0.
     */
    private Stack queue;
    /**
     * Taken from the manager's counter. It appears in the reader and writer thread names.
     */
    private int id;
    private long startTime;
    private long lastActivity;
    private boolean closed;
    private boolean cancelled;
    private boolean stopRequested;
    /**
     * Absolute time in milliseconds for the blocks now queued; 0 means no deadline.
     */
    private long writeDeadline;
    private int type;
    private String host;
    private int port;
    private EntryRecord options;
    private ByteSlice body;
    private String[][] headers;
    private Thread readerThread;
    private Thread writerThread;
    private String method;
    private int timeout;
    
    /**
     * Set once the handle is open, or for HTTP once sendRequest has returned. It is volatile so
     * other threads see the change.
     */
    private volatile boolean connected;
    /**
     * False while the reader is blocked in read, and true while the data it got is handled.
     */
    private volatile boolean reading;

    public NetSocket(NetConnectionThread connThread, int connType, String address, int port, RecordWriter listener, String[][] reqHeaders, ByteSlice reqBody, int timeout, EntryRecord opts) {
        this(connThread, connType, address, port, listener, reqHeaders, reqBody, null, timeout, opts);
    }

    /**
     * Every field is assigned before the last step hands the socket to the manager with enqueue.
     */
    public NetSocket(NetConnectionThread connThread, int type, String host, int port, RecordWriter listener, String[][] headers, ByteSlice reqBody, String method, int timeout, EntryRecord opts) {
        this.manager = connThread;
        this.queue = new Stack();
        this.id = ++this.manager.socketCount;
        this.startTime = -1L;
        this.lastActivity = -1L;
        this.type = type;
        this.host = host;
        this.port = port;
        this.options = opts;
        this.headers = headers;
        this.body = reqBody;
        this.listener = listener;
        this.timeout = timeout;
        this.method = method;
        connThread.enqueue(this);
    }

    static OutputStream getOutputStream(NetSocket netSocket) {
        return netSocket.output;
    }

    /**
     * Clears the output reference, and the return value is always null.
     */
    static OutputStream clearOutputStream(NetSocket conn, OutputStream stream) {
        conn.output = null;
        return null;
    }

    /**
     * Unregisters first so the manager drops this socket. The listener hears the error only if
     * close has not already run, so errors after an explicit close are not reported.
     */
    private void fail(int errorCode, String message) {
        unregister();
        if (!this.closed) {
            this.listener.onResult(this, errorCode, message);
        }
    }

    /**
     * Fills 8192-byte chunks in place and hands the listener an offset and length, so bytes
     * already given out are never overwritten. A new chunk is allocated only when the current one
     * is full. Example: reads of 5000 and then 3192 bytes fill one chunk, and the next pass
     * allocates another. Before each blocking read, waiters on the manager's pending-request list
     * are woken.
     */
    private void readLoop() throws IOException {
        byte[] chunk = null;
        int readPos = 8192;
        while (isActive()) {
            if (readPos >= 8192) {
                chunk = new byte[8192];
                readPos = 0;
            }
            this.reading = false;
            this.lastActivity = System.currentTimeMillis();
            synchronized (NetConnectionThread.getPendingRequests(this.manager)) {
                NetConnectionThread.getPendingRequests(this.manager).notifyAll();
            }
            // A negative count means the stream ended. The listener then hears onEndOfData and the
            // loop returns.
            int bytes = this.input.read(chunk, readPos, 8192 - readPos);
            this.reading = true;
            if (bytes < 0) {
                notifyEndOfData();
                return;
            }
            Frame waitObj = dispatchRead(chunk, readPos, bytes);
            if (waitObj != null) {
                synchronized (waitObj) {
                    while (!waitObj.isDone()) {
                        try {
                            waitObj.wait();
                        } catch (InterruptedException intEx) {
                            // A cancel (shutdown 0) interrupts the wait and ends the loop, the
                            // range not offered again; any other interrupt lets the wait repeat.
                            intEx.printStackTrace();
                            if (!isActive()) {
                                return;
                            }
                        }
                    }
                }
                // The same range is offered a second time once the frame is done. The result of
                // this second call is not waited on.
                dispatchRead(chunk, readPos, bytes);
            }
            readPos += bytes;
        }
    }

    /**
     * Synchronized because cancelled is written under this object's lock in shutdown.
     */
    private synchronized boolean isActive() {
        return !this.closed && !this.cancelled;
    }

    /**
     * Writes one queued block at a time. When a deadline is set, a scheduler job on this socket is
     * started for the time left and cancelled after a successful flush. If the deadline has
     * already passed before a block is written, the socket fails with -2 and nothing more is
     * written.
     */
    private void writeLoop() {
        long deadline = 0;
        Throwable writeError;
        try {
            try {
                while (true) {
                    ByteSlice block = null;
                    // The block and the deadline are read under the same lock that write uses
                    // to set them, so they are seen together.
                    synchronized (this.queue) {
                        block = dequeue();
                        deadline = this.writeDeadline;
                    }
                    if (block == null) {
                        break;
                    }
                    long now = System.currentTimeMillis();
                    Frame completion = null;
                    if (deadline != 0) {
                        if (deadline <= now) {
                            fail(-2, "write timeout expired");
                            break;
                        }
                        completion = this.manager.scheduler.startJob(this, NetConnectionThread.getZeroArgs(), (int) (deadline - now), 0, 1);
                    }
                    this.output.write(block.data, block.offset, block.length);
                    this.output.flush();
                    if (completion != null) {
                        completion.cancel();
                    }
                    notifyCompleted();
                    // The deadline is cleared only once the queue is empty, so the earliest
                    // pending deadline applies to every block until the queue drains.
                    synchronized (this.queue) {
                        if (this.queue.isEmpty()) {
                            this.writeDeadline = 0;
                        }
                    }
                }
            } finally {
                // The output is closed whether the loop ended through close or stop or through an
                // exception. It is skipped when the output reference was already cleared.
                if (this.output != null) {
                    this.output.close();
                }
            }
            return;
        } catch (Throwable th) {
            writeError = th;
        }
        // The code is -2 when a deadline was set and has been reached (its timer closes the output
        // in the deadline's millisecond), otherwise -1. For example, deadline 1000 and failure at
        // 1000 or 1200 gives -2; deadline 0 always gives -1.
        fail((((deadline != 0) && (deadline <= System.currentTimeMillis())) ? 1 : 0) != 0 ? -2 : -1, writeError.toString());
    }

    /**
     * Datagram counterpart of writeLoop, with no deadline. Each block is sent through the manager,
     * and the first failure is reported as -1 and ends the loop.
     */
    private void drainQueue() {
        while (true) {
            try {
                ByteSlice block = dequeue();
                if (block == null) {
                    return;
                }
                this.manager.sendDatagram(this.handle, block.data, block.offset, block.length);
                notifyCompleted();
            } catch (Throwable throwable) {
                fail(-1, throwable.toString());
                return;
            }
        }
    }

    /**
     * Blocks until a block is queued, close runs or a stop is requested. Returns null in the last
     * two cases, even if blocks are still queued.
     */
    private ByteSlice dequeue() throws InterruptedException {
        ByteSlice readSlice = null;
        synchronized (this.queue) {
            // The loop re-checks its condition after every wakeup, so a spurious or unrelated
            // notify does not dequeue from an empty queue.
            while (!this.closed && !this.stopRequested && this.queue.isEmpty()) {
                this.queue.wait();
            }
            if (!(this.closed || this.stopRequested)) {
                readSlice = (ByteSlice) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
        }
        return readSlice;
    }

    /**
     * Removes the socket from the pending list or, failing that, from the active list, both under
     * the pending list's lock. Waiters are woken only when one of the removals succeeded, so a
     * second call does nothing.
     */
    private void unregister() {
        synchronized (NetConnectionThread.getPendingRequests(this.manager)) {
            boolean foundInPending = NetConnectionThread.getPendingRequests(this.manager).removeElement(this);
            if (foundInPending || NetConnectionThread.getActiveRequests(this.manager).removeElement(this)) {
                NetConnectionThread.getPendingRequests(this.manager).notifyAll();
            }
        }
    }

    private void notifyOpened() {
        this.listener.onOpened(this);
    }

    private void notifyCompleted() {
        this.listener.onWritten(this);
    }

    private void notifyEndOfData() {
        this.manager.onEndOfData(this.handle);
        this.listener.onEndOfData(this);
    }

    private void notifyClosed() {
        this.listener.onClosed(this);
    }

    /**
     * Nothing is passed to the listener after close, so the return is null and the read loop does
     * not wait.
     */
    protected final Frame dispatchRead(byte[] chunk, int offset, int length) {
        Frame waitFrame = null;
        if (!this.closed) {
            waitFrame = this.listener.onData(this, chunk, offset, length);
        }
        return waitFrame;
    }

    /**
     * Position and size operations do not apply to a network stream.
     */
    @Override
    public final void size() {
        throw new IllegalArgumentException("invalid operation on network socket");
    }

    /**
     * Only stream sockets (kind 1) accept this, and any other kind throws IllegalStateException to
     * the caller. how 0 cancels reading by interrupting the reader. how 1 makes the writer's
     * dequeue return null, so the writer closes the output and drops any blocks still queued.
     * Other values do nothing.
     */
    @Override
    public final void shutdown(int how) {
        try {
            if (this.type != 1) {
                throw new IllegalStateException("not a socket");
            }
            switch (how) {
                case 0:
                    synchronized (this) {
                        this.cancelled = true;
                    }
                    NetConnectionThread.interruptThread(this.readerThread);
                    return;
                case 1:
                    synchronized (this.queue) {
                        this.stopRequested = true;
                        this.queue.notify();
                        return;
                    }
                default:
                    return;
            }
        } catch (IOException ex) {
            fail(-1, ex.toString());
        }
    }

    @Override
    public final void seek(long offset, int whence) {
        throw new IllegalArgumentException("invalid operation on network socket");
    }

    /**
     * The block is always queued. A timeout adds a deadline, and the earliest deadline wins.
     * Example: at 1000 with a timeout of 500 the deadline is 1500. A later write at 1100 with a
     * timeout of 2000 gives min(3100, 1500) = 1500. A timeout of 0 leaves any current deadline
     * unchanged.
     */
    @Override
    public final void write(ByteSlice data, int timeout) {
        long now = System.currentTimeMillis();
        synchronized (this.queue) {
            if (timeout != 0) {
                long deadline = now + ((long) timeout);
                this.writeDeadline = this.writeDeadline != 0 ? Math.min(deadline, this.writeDeadline) : deadline;
            }
            this.queue.push(data);
            this.queue.notify();
        }
    }

    /**
     * Scheduler callback: op[0] of 0 closes the output and 1 closes the socket. An IOException
     * goes straight to the listener with -1, and the socket is not unregistered.
     */
    @Override
    public final void handle(Object[] op) {
        try {
            switch (((Integer) op[0]).intValue()) {
                case 0:
                    NetConnectionThread.closeOutput(this);
		            break;
                case 1:
                    close();
		            break;
                default:
		            break;
            }
        } catch (IOException ioEx) {
            this.listener.onResult(this, -1, ioEx.toString());
        }
    }

    /**
     * Only the first call proceeds, because closed is tested and set under the queue lock. That
     * call also wakes a writer blocked in dequeue. The handle is released through the manager call
     * that matches the socket's kind.
     */
    @Override
    public final void close() throws IOException {
        synchronized (this.queue) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.queue.notify();
        }
        try {
            if (this.handle != null) {
                switch (this.type) {
                    case 1:
                        this.manager.closeSocket(this.handle);
			            break;
                    case 2:
                        this.manager.closeDatagram(this.handle);
			            break;
                    case 3:
                        this.manager.closeHttp(this.handle);
			            break;
                    default:
			            break;
                }
            }
        } finally {
            // Runs even if releasing the handle throws, so the listener always gets onClosed and
            // the manager drops the socket.
            notifyClosed();
            unregister();
        }
    }

    /**
     * Does nothing: the reader thread delivers data without being asked.
     */
    @Override
    public final void read(int count) {
    }

    /**
     * Call once after construction. The writer thread is created later, inside run.
     */
    public final void start() {
        this.readerThread = new Thread(this, new StringBuffer().append("NetReader-").append(this.id).toString());
        this.readerThread.start();
    }

    /**
     * The reader and writer threads both run this method, and each one picks its branch by
     * comparing itself with readerThread.
     */
    @Override
    public final void run() {
        if (Thread.currentThread() == this.readerThread) {
            if (this.options != null) {
                String apn = this.options.apn;
                int netInterface = this.options.netInterface;
                int proxyMode = this.options.proxyMode;
                String proxyHost = this.options.proxyHost;
                int proxyPort = this.options.proxyPort;
                this.manager.getBufferSize();
            }
            try {
                this.startTime = System.currentTimeMillis();
                switch (this.type) {
                    case 1:
                        // Marked connected only after openSocket returns. The writer thread starts
                        // only after the listener's onOpened callback.
                        this.handle = this.manager.openSocket(this.host, this.port, this.timeout, this.options);
                        this.connected = true;
                        this.input = this.manager.openSocketInput(this.handle);
                        try {
                            this.output = this.manager.openSocketOutput(this.handle);
                            this.writerThread = new Thread(this, new StringBuffer().append("NetWriter-").append(this.id).toString());
                            notifyOpened();
                            this.writerThread.start();
                            readLoop();
                        } finally {
                            // Closed even when readLoop throws, and the writer thread may still be
                            // running at that point.
                            this.input.close();
                        }
		                break;
                    case 2:
                        this.handle = this.manager.openDatagram(this.host, this.port, this.options);
                        this.connected = true;
                        this.writerThread = new Thread(this);
                        notifyOpened();
                        this.writerThread.start();
                        // Keeps receiving datagrams through the manager until close sets closed.
                        while (!this.closed) {
                            this.manager.receiveDatagram(this.handle, this);
                        }
		                break;

		            case 3:
                        // hasBody is true exactly when a request body was supplied.
                        this.handle = this.manager.openHttp(this.host, this.body != null, this.method, this.timeout, this.options);
                        if (this.headers != null) {
                            int headerCount = this.headers.length;
                            for (int i = 0; i < headerCount; i++) {
                                // Rows that are null or have fewer than two entries are skipped,
                                // and any entries after the second are ignored. A null name or
                                // value is sent as the text "null".
                                if (!(this.headers[i] == null || this.headers[i].length < 2)) {
                                    this.manager.setHeader(this.handle, String.valueOf(this.headers[i][0]), String.valueOf(this.headers[i][1]));
                                }
                            }
                        }
                        if (this.body != null) {
                            this.manager.writeBody(this.handle, this.body);
                        }
                        int httpStatus = this.manager.sendRequest(this.handle);
                        this.connected = true;
                        Vector responseHeaders = new Vector();
                        // Headers are read by index until headerName returns null. With no headers
                        // the check fails once at index 0, index 1 is probed, and an empty table
                        // is then passed to onHttpResponse.
                        int idx = 0;
                        while (true) {
                            String hName = this.manager.headerName(this.handle, idx);
                            if (hName == null) {
                                if (idx > 0) {
                                    String[][] respHeaderTable = new String[responseHeaders.size()][];
                                    responseHeaders.copyInto(respHeaderTable);
                                    this.listener.onHttpResponse(this, httpStatus, respHeaderTable);
                                    this.input = this.manager.openResponseStream(this.handle);
                                    if (this.input != null) {
                                        try {
                                            readLoop();
                                        } finally {
                                            this.input.close();
                                        }
                                        break;
                                    }
                                    // A null input means the response has no body, so the end of
                                    // data is reported right away.
                                    notifyEndOfData();
                                    break;
                                }
                            } else {
                                responseHeaders.addElement(new String[]{hName, this.manager.headerValue(this.handle, idx)});
                            }
                            idx++;
                        }
                        break;
                    default:
                        break;
                }
            } catch (CacheException cacheEx) {
                fail(cacheEx.getCode(), cacheEx.getMessage());
            } catch (Exception ex) {
                if (ex.getClass().getName().equals("java.net.SocketTimeoutException"))
                    fail(-2, ex.getMessage());
                else
                    fail(-1, ex.toString());
            } catch (Throwable th) {
                if (isActive()) {
                    fail(-1, th.toString());
                }
            }
        } else {
            // Writer thread: stream sockets run writeLoop and datagram sockets run drainQueue.
            switch (this.type) {
                case 1:
                    writeLoop();
                    break;
                case 2:
                    drainQueue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built from the identity hash code, not from id.
     */
    @Override
    public final String toString() {
        return new StringBuffer().append("Socket").append(hashCode()).toString();
    }
}
