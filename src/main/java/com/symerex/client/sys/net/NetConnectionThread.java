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
 * createOp.
 */
public abstract class NetConnectionThread extends Thread implements TableStore, Handler2 {
	private boolean stopped = false;
	private final Vector pendingRequests = new Vector();
	private Vector activeRequests = new Vector();
	int count = 0;
	private long timeoutMs = -1;
	private static final Object[] zeroArgs = new Object[] { new Integer(0) };
	protected final Invoker transport;

	static {
		(new Object[1])[0] = new Integer(1);
	}

	public NetConnectionThread(Invoker transport) {
		super("Net");
		this.transport = transport;
		// The transport job is started before this thread begins its run loop.
		this.transport.addShutdownHook(this, null, null);
		start();
	}
	static Vector getPendingRequests(NetConnectionThread thread) {
		return thread.pendingRequests;
	}
	/**
	 * Clears the socket's stream before closing it; a null stream throws NullPointerException.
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
	protected abstract Object openHandle(String name, int proto, int timeout, EntryRecord params);
	protected abstract Object openHandleMode(String name, int mode, EntryRecord params);
	protected abstract Object openHandleFull(String fn, boolean readOnly, String type, int mode, EntryRecord params) throws IOException;
	protected abstract InputStream openStream(Object handle);
	protected abstract void writeData(Object handle, byte[] buf, int ofs, int len) throws IOException;
	protected abstract void closeHandle(Object handle) throws IOException;
	protected abstract OutputStream openOutput(Object handle);
	protected abstract void releaseHandle(Object handle);
	protected abstract String describe(Object handle, int code);
	protected abstract void submit(Object handle, NetSocket s);
	protected abstract String getString2(Object handle, int formatVersion);
	protected void onReady(Object handle) {}
	protected abstract void applyOptions(Object handle, ByteSlice options);
	protected abstract void flushHandle(Object handle);
	protected abstract int getFlags(Object hndl) throws IOException;
	protected abstract InputStream openInput(Object handle) throws IOException;
	protected abstract AbstractFileConnection createOp(int mode, String path, int flags, RecordWriter listener);
	protected abstract void bindName(Object handle, String max, String min);
	@Override
	public final Output open(String path, int proto, RecordWriter listener, int port, EntryRecord hints) {
		NetSocket op = new NetSocket(this, 1, path, proto, listener, null, null, port, hints);
		return op;
	}
	@Override
	public final Output open(String host, int targetPort, RecordWriter listener, EntryRecord hints) {
		NetSocket op = new NetSocket(this, 2, host, targetPort, listener, null, null, 0, hints);
		return op;
	}
	@Override
	public final Output open(String host, RecordWriter listener, String[][] cookies, ByteSlice body, String method, int protocol, EntryRecord hints) {
		NetSocket op = new NetSocket(this, 3, host, 0, listener, cookies, body, method, protocol, hints);
		return op;
	}
	@Override
	public Output open(String path, String message, RecordWriter listener) {
		throw new RuntimeException("sms not supported");
	}
	@Override
	public final Output open(String path, int mode, RecordWriter listener, boolean readOnly) {
		// Every accepted mode becomes a mode 2 file connection with the mode passed as its flags;
		// for example, 1 opens read-only.
		switch (mode) {
		case 2:
		case 1:
		case 4:
		case 8:
		case 3:
			return createOp(2, path, mode, listener);
		}
		throw new IllegalArgumentException("unknown mode");
	}
	@Override
	public final void remove(String path, RecordWriter listener) {
		createOp(5, path, 0, listener);
	}
	@Override
	public final void handle(Object[] batch) {
		// Setting stopped and notifying lets a waiting run loop wake and exit.
		this.stopped = true;
		synchronized (this.pendingRequests) {
			this.pendingRequests.notifyAll();
		}
	}
	@Override
	public final void rmdir(String from, RecordWriter listener) {
		createOp(5, from, 0, listener);
	}
	@Override
	public final void mkdir(String from, RecordWriter listener) {
		createOp(4, from, 0, listener);
	}
	@Override
	public final Output open(String path, RecordWriter listener, boolean recurse) {
		// recurse takes precedence; a null path without recurse lists root names, otherwise the
		// path's entries are listed.
		int opCode = 1;
		if (recurse) {
			opCode = 6;
		} else if (path == null) {
			opCode = 3;
		}
		return createOp(opCode, path, 0, listener);
	}
	public final void enqueue(NetSocket s) {
		synchronized (this.pendingRequests) {
			// Only the change from empty to non-empty wakes the run loop.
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
				// Waits when nothing is queued or two requests are active; timeoutMs of -1 means
				// no time limit.
				if (this.pendingRequests.isEmpty() || this.activeRequests.size() >= 2) {
					try {
						if (this.timeoutMs == -1) {
							this.pendingRequests.wait();
						} else {
							this.pendingRequests.wait(this.timeoutMs);
						}
					} catch (InterruptedException ignore) {
					}
					// Every wake, including an interrupt, rechecks stopped and the queue.
					continue;
				} else {
					// Requests start in arrival order.
					s = (NetSocket)this.pendingRequests.elementAt(0);
					this.pendingRequests.removeElementAt(0);
					this.activeRequests.addElement(s);
				}
			}
			// Started outside the lock so new requests can be queued meanwhile.
			s.start();
		}
	}
}
