/*
 * Runs file-system requests on background threads and reports their results to a RecordWriter
 * listener. Each constructor puts the connection on a static queue, and the first connection built
 * starts a single "File" dispatcher thread running its run loop. That loop hands each queued
 * connection to a new FileOpThread while fewer than two are active, and the thread calls
 * runOperation. runOperation switches on mode: 1 lists entries, 3 lists roots, 6 lists details, 4
 * makes a directory, 5 deletes, and 2 opens a file and then serves the read, write, seek and size
 * ops queued under the connection's monitor until close cancels it. Subclasses supply the platform
 * file primitives.
 */
package com.symerex.client.sys.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.ByteSlice;
import unnamed.Frame;
import unnamed.ObjectQueue;
import unnamed.Output;
import unnamed.RecordWriter;

public abstract class AbstractFileConnection implements Output, Runnable {
	/**
	 * Operation code: 1 list entries, 2 open file, 3 list roots, 4 make directory, 5 delete, 6
	 * directory details; any other value runs no operation.
	 */
	private final int mode;
	private final String path;
	private final RecordWriter listener;
	/**
	 * Open flags for mode 2; only 1, 4 and 8 change what runOperation does, and every other value
	 * opens a plain writable file.
	 */
	private final int flags;
	/**
	 * Created only for mode 2; read, write, seek and size add Object[] ops here under this
	 * object's monitor, and takeNextOp drains them in order.
	 */
	private ObjectQueue pendingOps;
	private Thread worker;
	/**
	 * Incremented each time this connection is dispatched and used only in the worker thread's
	 * name.
	 */
	private int opCounter = 0;
	protected abstract Object openDir(String path) throws IOException;
	protected abstract String resolveName(String parent, String child);
	protected abstract Enumeration listEntries(Object handle);
	protected abstract String[] listRoots();
	protected abstract String[][] listDir(Object handle);
	protected abstract void truncate(Object handle) throws IOException;
	protected abstract Object openForWrite(String path) throws FileNotFoundException;
	protected abstract long fileSize(Object handle) throws IOException;
	protected abstract long seekTo(Object handle, long offset, int whence) throws IOException;
	protected abstract int readBytes(Object handle, byte[] buf, int ofs, int len) throws IOException;
	protected abstract Object openForRead(String path) throws FileNotFoundException;
	protected abstract void writeBytes(Object handle, byte[] buf, int ofs, int len) throws IOException;
	protected abstract void closeHandle(Object handle) throws IOException;
    abstract void createDir(String path) throws IOException;
    abstract void deleteFile(String path) throws IOException;
	/**
	 * Set by the first constructor call, which starts the one dispatcher thread running that
	 * instance's run loop.
	 */
	private static boolean started = false;
	private Object handle;
	/**
	 * Set once by close and read through the synchronized isCancelled so worker threads see it;
	 * once set, takeNextOp returns null when the queue is empty.
	 */
	private boolean cancelled;
	private static boolean paused = false;
	/**
	 * Static queue of connections awaiting dispatch, and also the monitor that guards activeOps
	 * and wakes the dispatcher.
	 */
	private static ObjectQueue opQueueLock = new ObjectQueue();
	/**
	 * Connections currently dispatched; the dispatcher waits while this holds two or more, and
	 * removeFromActive frees a slot.
	 */
	private static Vector activeOps = new Vector();

	public AbstractFileConnection(int mode, String path, int flags, RecordWriter listener) {
		this.mode = mode;
		this.path = path;
		this.listener = listener;
		this.flags = flags;
		// Only file mode needs an op queue; the other modes perform one action and finish.
		if (mode == 2) {
			this.pendingOps = new ObjectQueue();
		}
		if (!started) {
			started = true;
			new Thread(this, "File").start();
		}
		synchronized (opQueueLock) {
			// The dispatcher waits only on an empty queue or a full active set, so a wake is
			// needed here only on the change from empty to non-empty.
			boolean notify = opQueueLock.isEmpty();
			opQueueLock.add(this);
			if (notify) {
				opQueueLock.notifyAll();
			}
		}
	}

	/**
	 * Errors are dropped once close has cancelled the connection.
	 */
	private void reportError(int code, String msg) {
		if (!isCancelled()) {
			listener.onResult(this, code, msg);
		}
	}

	/**
	 * Each successful branch calls removeFromActive itself before returning; a thrown error falls
	 * to the catch, which frees the slot only while error is still true.
	 */
	static void runOperation(AbstractFileConnection conn) {
		boolean error = true;
		Throwable t = null;
		try {
			String n;
			switch (conn.mode) {
			case 1: {
				conn.handle = conn.openDir(conn.path);
				// Signals threads waiting on this connection's monitor that handle is now set.
				synchronized (conn) {
					conn.notify();
				}
				Enumeration entries = conn.listEntries(conn.handle);
				while (entries.hasMoreElements()) {
					n = String.valueOf(entries.nextElement());
					String dirName = conn.resolveName(conn.path, n);
					// A null dirName reports the raw entry name through onFile instead of
					// onDir.
					if (dirName != null) {
						conn.reportName(dirName, true);
					} else {
						conn.reportName(n, false);
					}
				}
				conn.notifyDone();
				conn.removeFromActive();
				return;
			}
			case 3: {
				String[] names = conn.listRoots();
				// A null array from listRoots counts as zero roots, so only onEndOfData is
				// reported.
				int count = names != null ? names.length : 0;
				for (int i = 0; i < count; i++) {
					conn.reportName(names[i], true);
				}
				conn.notifyDone();
				conn.removeFromActive();
				return;
			}
			case 6: {
				// A null path lists the current directory "." instead.
				if (conn.path == null) {
					conn.handle = conn.openDir(".");
				} else {
					conn.handle = conn.openDir(conn.path);
				}
				synchronized (conn) {
					conn.notify();
				}
				// Details arrive in one onDetails call, followed by no onEndOfData.
				conn.listener.onDetails(conn, conn.listDir(conn.handle));
				Object h = conn.handle;
				conn.removeFromActive();
				return;
			}
			case 4: {
				conn.createDir(conn.path);
				conn.listener.onCreated(conn);
				conn.removeFromActive();
				return;
			}
			case 5: {
				conn.deleteFile(conn.path);
				conn.listener.onRemoved(conn);
				conn.removeFromActive();
				return;
			}
			case 2: {
				// File mode keeps its dispatcher slot until close, so the catch below must not
				// free it; the missing-file branch frees it itself.
				error = false;
				// Flag 1 opens read-only; any other flag opens for writing, with flag 4 seeking
				// (whence 17) and flag 8 truncating before queued ops run.
				if (conn.flags == 1) {
					conn.handle = conn.openForRead(conn.path);
				} else {
					conn.handle = conn.openForWrite(conn.path);
				}
				// A null handle from the open primitive means the file is missing, so the slot is
				// freed before the error is reported.
				if (conn.handle == null) {
					conn.removeFromActive();
					conn.reportError(-1, "file does not exist");
					return;
				} else {
					if (conn.flags == 4) {
						conn.seekTo(conn.handle, 0, 17);
					} else if (conn.flags == 8) {
						conn.truncate(conn.handle);
					}
					synchronized (conn) {
						conn.notify();
					}
					try {
						if (!conn.isCancelled()) {
							conn.listener.onOpened(conn);
						}
						// buf and ofs persist across read ops, so consecutive reads fill one
						// 2048-byte buffer; starting ofs at 2048 forces an allocation on the first
						// read.
						byte[] buf = null;
						int ofs = 2048;
						while (true) {
							// Blocks until an op is queued; ops queued before close are still
							// drained, and null ends the worker once the queue is empty after
							// cancellation.
							Object[] op = conn.takeNextOp();
							if (op == null) {
								return;
							}
							int type;
							long result = 0;
							type = ((Integer)op[0]).intValue();
							switch (type) {
							case 0: {
								int count = ((Integer)op[1]).intValue();
								while (count > 0) {
									// A fresh buffer replaces a full one, so bytes already passed
									// to onData are never overwritten. For example, count 3000
									// may fill 2048 bytes, then a new buffer takes the remaining
									// 952.
									if (ofs >= 2048) {
										ofs = 0;
										buf = new byte[2048];
									}
									// The read is capped by both the bytes still wanted and the
									// room left in the buffer: with ofs 1500 and count 1000, at
									// most 548 bytes are read.
									int nb = conn.readBytes(conn.handle, buf, ofs, Math.min(count, 2048 - ofs));
									// End of file ends this read op: onEndOfData is sent and count
									// is set to 0, even if fewer bytes than requested arrived.
									if (nb < 0) {
										conn.notifyDone();
										count = 0;
										continue;
									}
									if (nb > 0) {
										// A non-null Frame means the previous chunk is still queued: wait for it,
										// then offer the same range again, as NetSocket does.
										Frame pending = conn.isCancelled() ? null : conn.listener.onData(conn, buf, ofs, nb);
										if (pending != null) {
											synchronized (pending) {
												while (!pending.isDone()) pending.wait();
											}
											if (!conn.isCancelled()) conn.listener.onData(conn, buf, ofs, nb);
										}
										ofs += nb;
										count -= nb;
										// A read that delivers its full count also ends with
										// onEndOfData.
										if (count <= 0) {
											conn.notifyDone();
										}
									}
								}
								break;
							}
							case 1: {
								ByteSlice blob = (ByteSlice)op[1];
								conn.writeBytes(conn.handle, blob.data, blob.offset, blob.length);
								// After close, ops already queued are still performed, but
								// continue skips their callbacks.
								if (conn.isCancelled()) continue;
								conn.listener.onWritten(conn);
								break;
							}
							case 2: {
								long desiredOfs = ((Long)op[1]).longValue();
								int whence = ((Integer)op[2]).intValue();
								result = conn.seekTo(conn.handle, desiredOfs, whence);
								if (conn.isCancelled()) continue;
								conn.listener.onSeeked(conn, result);
								break;
							}
							case 3: {
								result = conn.fileSize(conn.handle);
								if (conn.isCancelled()) continue;
								conn.listener.onSize(conn, result);
								break;
							}
							}
						}
					} finally {
						Object h = conn.handle;
					}
				}
			}
			default:
				return;
			}
		} catch (Throwable ex) {
			t = ex;
		}
		if (error) {
			conn.removeFromActive();
		}
		// Every path that reaches here came through the catch, so t is set; it is reported as code
		// -1 with its toString text unless close already ran.
		if (!conn.isCancelled()) {
			conn.reportError(-1, t.toString());
		}
	}

	private void reportName(String n, boolean isDir) {
		if (!isCancelled()) {
			if (isDir) {
				this.listener.onDir(this, n);
			} else {
				this.listener.onFile(this, n);
			}
		}
	}

	/**
	 * Waits on the same monitor that read, write, seek, size and close notify, so it wakes on each
	 * new op and on cancellation.
	 */
	private synchronized Object[] takeNextOp() throws InterruptedException {
		while (!isCancelled() && this.pendingOps.isEmpty()) {
			wait();
		}
		if (this.pendingOps.isEmpty()) return null;
		return (Object[])this.pendingOps.poll();
	}

	/**
	 * removeElement returns false on a repeat call, so calls from both runOperation and close wake
	 * the dispatcher only once.
	 */
	private void removeFromActive() {
		synchronized (opQueueLock) {
			boolean notify = activeOps.removeElement(this);
			if (notify) {
				opQueueLock.notifyAll();
			}
		}
	}

	private void notifyDone() {
		if (!isCancelled()) {
			listener.onEndOfData(this);
		}
	}

	private void notifyClosed() {
		listener.onClosed(this);
	}

	private synchronized boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public final void size() {
		// Queues a size request (op 3), answered through onSize.
		if (this.mode != 2) throw new IllegalArgumentException("size on non-file");
		synchronized (this) {
			this.pendingOps.add(new Object[] { new Integer(3) });
			notify();
		}
	}

	@Override
	public final void shutdown(int how) {
		throw new IllegalArgumentException("not a socket");
	}

	@Override
	public final void seek(long ofs, int whence) {
		if (this.mode != 2) throw new IllegalArgumentException("not seekable");
		// Only whence codes 16, 17 and 18 are accepted; runOperation passes them unchanged to
		// seekTo.
		if (whence != 16 && whence != 18 && whence != 17) throw new IllegalArgumentException("#3 :invalid mode");
		synchronized (this) {
			this.pendingOps.add(new Object[] { new Integer(2), new Long(ofs), new Integer(whence) });
			notify();
		}
	}

	@Override
	public final void write(ByteSlice blob, int timeoutMs) {
		if (this.mode != 2) throw new IllegalArgumentException("file not opened for writing");
		// Flag 1 files were opened with openForRead, so writes to them are refused here instead of
		// reaching writeBytes.
		if (this.flags == 1) throw new IllegalArgumentException("file not opened for writing");
		synchronized (this) {
			this.pendingOps.add(new Object[] { new Integer(1), blob });
			notify();
		}
	}

	/**
	 * A second call returns at once because cancelled is already set. Only mode 2 closes its
	 * handle here, and the finally block still frees the slot and sends onClosed when closing the
	 * handle throws.
	 */
	@Override
	public final void close() throws IOException {
		synchronized (this) {
			if (isCancelled()) return;
			this.cancelled = true;
			notify();
		}
		try {
			if (this.handle != null) {
				switch (this.mode) {
				case 6:
				case 1: {
					Object h = this.handle;
					break;
				}
				case 2: {
					closeHandle(this.handle);
					break;
				}
				}
			}
		} finally {
			removeFromActive();
			notifyClosed();
		}
	}

	@Override
	public final void read(int count) {
		if (this.mode != 2) throw new IllegalArgumentException("file not opened for reading");
		// A count of 0 is accepted; the worker then skips its read loop and sends no callback.
		if (count < 0) throw new IllegalArgumentException("read: count must be postive");
		synchronized (this) {
			this.pendingOps.add(new Object[] { new Integer(0), new Integer(count) });
			notify();
		}
	}

	/** Dispatches queued operations on their own threads, at most two at a time. */
	@Override
	public void run() {
		while (true) {
			AbstractFileConnection conn;
			synchronized (opQueueLock) {
				// Both the constructor and removeFromActive notify opQueueLock, so each wake
				// re-tests the queue and the active count before dispatching.
				if (opQueueLock.isEmpty() || activeOps.size() >= 2) {
					try {
						opQueueLock.wait();
						continue;
					} catch (InterruptedException ignore) {
					}
				}
				conn = (AbstractFileConnection)opQueueLock.poll();
				activeOps.addElement(conn);
			}
			conn.worker = new FileOpThread(conn, new StringBuffer().append("FileOp-").append(++conn.opCounter).toString());
			conn.worker.start();
		}
	}

	@Override
	public String toString() {
		return new StringBuffer().append("Socket").append(hashCode()).toString();
	}
}
