/*
 * Provides the network and file entry points: the open overloads build NetSocket requests with
 * modes 1, 2 and 3, and file requests go through the subclass's createFileConnection. This thread
 * starts in its own constructor and starts queued NetSocket requests in arrival order, with at
 * most two active at once; enqueue feeds that queue. handle, registered as a scheduler shutdown
 * hook, sets stopped and wakes the loop so that it exits.
 */
package com.symerex.client.sys.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.ByteSlice;
import unnamed.EntryRecord;
import unnamed.Handler2;
import unnamed.Invoker;
import unnamed.Output;
import unnamed.RecordWriter;
import unnamed.TableStore;

/**
 * Dispatches queued NetSocket requests with at most two active, and builds file operations through
 * createFileConnection.
 */
public abstract class NetConnectionThread extends Thread implements TableStore, Handler2 {
	/**
	 * Set by the shutdown hook and checked only at the top of each loop pass.
	 */
	private boolean stopped = false;
	private final Vector pendingRequests = new Vector();
	/**
	 * Requests started by run; this class only adds to it, so a slot frees only when a holder of
	 * getActiveRequests removes an entry.
	 */
	private Vector activeRequests = new Vector();
	int socketCount = 0;
	/**
	 * -1 means wait without limit; any other value bounds each wait, so the loop re-checks stopped
	 * at least that often.
	 */
	private long timeoutMs = -1;
	/**
	 * Shared one-element argument array holding 0, returned by getZeroArgs.
	 */
	private static final Object[] zeroArgs = new Object[] { new Integer(0) };
	protected final Invoker scheduler;

	static {
		(new Object[1])[0] = new Integer(1);
	}

	public NetConnectionThread(Invoker scheduler) {
		super("Net");
		this.scheduler = scheduler;
		// The shutdown hook is added before this thread begins its run loop.
		this.scheduler.addShutdownHook(this, null, null);
		start();
	}
	static Vector getPendingRequests(NetConnectionThread thread) {
		return thread.pendingRequests;
	}
	/**
	 * The socket's stored stream is cleared before it is closed, so it stays detached even if
	 * close throws.
	 */
	protected static void closeOutput(NetSocket s) throws IOException {
		OutputStream stream = NetSocket.getOutputStream(s);
		NetSocket.clearOutputStream(s, null);
		stream.close();
	}
	protected static void interruptThread(Thread thread) throws IOException {
		thread.interrupt();
	}
	static Vector getActiveRequests(NetConnectionThread thread) {
		return thread.activeRequests;
	}
	static Object[] getZeroArgs() {
		return zeroArgs;
	}
	protected int getBufferSize() {
		return 0;
	}
	protected abstract Object openSocket(String host, int port, int timeout, EntryRecord params);
	protected abstract Object openDatagram(String host, int port, EntryRecord params);
	protected abstract Object openHttp(String url, boolean hasBody, String method, int timeout, EntryRecord params) throws IOException;
	protected abstract InputStream openSocketInput(Object handle);
	protected abstract void sendDatagram(Object handle, byte[] buf, int ofs, int len) throws IOException;
	protected abstract void closeSocket(Object handle) throws IOException;
	protected abstract OutputStream openSocketOutput(Object handle);
	protected abstract void closeHttp(Object handle);
	protected abstract String headerValue(Object handle, int index);
	protected abstract void receiveDatagram(Object handle, NetSocket s);
	protected abstract String headerName(Object handle, int index);
	protected void onEndOfData(Object handle) {}
	protected abstract void writeBody(Object handle, ByteSlice body);
	protected abstract void closeDatagram(Object handle);
	protected abstract int sendRequest(Object handle) throws IOException;
	protected abstract InputStream openResponseStream(Object handle) throws IOException;
	protected abstract AbstractFileConnection createFileConnection(int mode, String path, int flags, RecordWriter listener);
	protected abstract void setHeader(Object handle, String name, String value);
	@Override
	public final Output open(String host, int port, RecordWriter listener, int timeoutMs, EntryRecord hints) {
		return new NetSocket(this, 1, host, port, listener, null, null, timeoutMs, hints);
	}
	@Override
	public final Output open(String host, int port, RecordWriter listener, EntryRecord hints) {
		// Mode 2 requests carry a timeout of 0, while mode 1 requests pass the caller's timeout.
		return new NetSocket(this, 2, host, port, listener, null, null, 0, hints);
	}
	@Override
	public final Output open(String url, RecordWriter listener, String[][] headers, ByteSlice body, String method, int timeoutMs, EntryRecord hints) {
		return new NetSocket(this, 3, url, 0, listener, headers, body, method, timeoutMs, hints);
	}
	@Override
	public Output open(String to, String text, RecordWriter listener) {
		throw new RuntimeException("sms not supported");
	}
	@Override
	public final Output open(String path, int mode, RecordWriter listener, boolean unused) {
		switch (mode) {
		case 2:
		case 1:
		case 4:
		case 8:
		case 3:
			return createFileConnection(2, path, mode, listener);
		}
		throw new IllegalArgumentException("unknown mode");
	}
	@Override
	public final void remove(String path, RecordWriter listener) {
		// Files and directories share mode 5, so remove and rmdir both end in deleteFile.
		createFileConnection(5, path, 0, listener);
	}
	@Override
	public final void handle(Object[] args) {
		// stopped is set before the notify, so the woken loop sees it on its next check.
		this.stopped = true;
		synchronized (this.pendingRequests) {
			this.pendingRequests.notifyAll();
		}
	}
	@Override
	public final void rmdir(String path, RecordWriter listener) {
		createFileConnection(5, path, 0, listener);
	}
	@Override
	public final void mkdir(String path, RecordWriter listener) {
		createFileConnection(4, path, 0, listener);
	}
	@Override
	public final Output open(String path, RecordWriter listener, boolean details) {
		// details takes precedence; a null path without details lists root names, otherwise the
		// path's entries are listed.
		int opCode = 1;
		if (details) {
			opCode = 6;
		} else if (path == null) {
			opCode = 3;
		}
		return createFileConnection(opCode, path, 0, listener);
	}
	/**
	 * Only the change from empty to non-empty wakes the loop; in any other case it is already busy
	 * or waiting on a full active set.
	 */
	public final void enqueue(NetSocket s) {
		synchronized (this.pendingRequests) {
			boolean notify = this.pendingRequests.isEmpty();
			this.pendingRequests.addElement(s);
			if (notify) {
				this.pendingRequests.notifyAll();
			}
		}
	}
	@Override
	public void run() {
		while (!this.stopped) {
			NetSocket s;
			synchronized (this.pendingRequests) {
				// A wake-up or timeout only restarts the pass, so stopped and both queue sizes are
				// re-tested each time.
				if (this.pendingRequests.isEmpty() || this.activeRequests.size() >= 2) {
					try {
						if (this.timeoutMs == -1) {
							this.pendingRequests.wait();
						} else {
							this.pendingRequests.wait(this.timeoutMs);
						}
					} catch (InterruptedException ignore) {
					}
					continue;
				} else {
					// The oldest request is taken first and counts as active before its thread
					// starts.
					s = (NetSocket)this.pendingRequests.elementAt(0);
					this.pendingRequests.removeElementAt(0);
					this.activeRequests.addElement(s);
				}
			}
			// start runs outside the lock, so enqueue is not blocked while the request's thread
			// starts.
			s.start();
		}
	}
}
