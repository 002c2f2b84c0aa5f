/*
 * Adapts plain java.net and java.io calls to the handle-based hooks of NetConnectionThread. Each
 * open method returns an untyped handle (a Socket, a connected DatagramSocket or an
 * HttpURLConnection), and the matching send, read, header and close hooks cast that same handle
 * back. For HTTP the handle must see openHttp, then setHeader, then writeBody if there is a body,
 * then sendRequest, and only then headerName/headerValue and openResponseStream. HttpURLConnection
 * connects on writeBody or sendRequest and rejects header changes after that. Checked exceptions
 * from these calls reach the caller unwrapped through sneakyThrow.
 */
package com.symerex.client.sys.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import unnamed.ByteSlice;
import unnamed.EntryRecord;
import unnamed.Frame;
import unnamed.Invoker;
import unnamed.RecordWriter;

public class AndroidNetBase extends NetConnectionThread {

    public AndroidNetBase(final Invoker scheduler) {
        super(scheduler);
    }
    
    /**
     * The packet carries no address, so the socket must be connected, as openDatagram does.
     */
    @Override
    protected final void sendDatagram(Object c, byte[] b, int off, int len) 
            throws IOException {
        ((DatagramSocket) c).send(new DatagramPacket(b, off, len));
    }    
    
    
    @Override
    protected final InputStream openSocketInput(Object c) {
        try {
            final Socket s = (Socket) c;
            // Wrapping the stream makes close() half-close the socket instead of closing it, so
            // the output side keeps working until closeSocket.
            return new ShutdownInputStream(this, s.getInputStream(), s);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    protected final void receiveDatagram(Object c, NetSocket ns) {
        try {
            final DatagramSocket s = (DatagramSocket) c;
            // A 1500-byte buffer holds one datagram; DatagramSocket drops any bytes of a longer
            // datagram past that length.
            final DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            s.receive(packet);
            byte[] b = packet.getData();
            int off = packet.getOffset();
            int len = packet.getLength();
            // As NetSocket's read loop does: a Frame back means the listener is busy; wait, then offer again.
            Frame busy = ns.dispatchRead(b, off, len);
            if (busy != null) {
                synchronized (busy) {
                    // The loop re-checks isDone after every wake-up, so a notify that comes before
                    // the frame is done does not end the wait.
                    while (!busy.isDone()) {
                        busy.wait();
                    }
                }
                ns.dispatchRead(b, off, len);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    protected final OutputStream openSocketOutput(Object c) {
        try {
            final Socket s = (Socket) c;
            return new ShutdownOutputStream(this, s.getOutputStream(), s);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }     
    
    
    @Override
    protected String headerValue(Object c, int n) {
        // Header value at index n; headerName returns the matching key.
        return ((HttpURLConnection)c).getHeaderField(n);
    }    
    
    
    @Override
    protected final void closeSocket(Object c) throws IOException {
        ((Socket) c).close();
    }    
    
    
    @Override
    protected final void closeDatagram(Object c) {
        ((DatagramSocket) c).close();
    }    
    
    
    @Override
    protected String headerName(Object c, int n) {
        // Index n pairs with headerValue(c, n). Past the last header both calls return null, which
        // lets a caller walk headers from 0 until null.
        return ((HttpURLConnection)c).getHeaderFieldKey(n);
    }    
    
    
    @Override
    protected int sendRequest(Object c) throws IOException {
        try {
            // getResponseCode sends the request if it has not gone yet, so headers and body must
            // already be in place. It returns -1 when the reply is not valid HTTP.
            return ((HttpURLConnection)c).getResponseCode();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    protected Object openSocket(String host, int port, int timeout, EntryRecord er) {
        try {
            final Socket socket = new Socket();
            // The timeout is in milliseconds; 0 means connect waits with no limit.
            socket.connect(new InetSocketAddress(host, port), timeout);
            return socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    protected final AbstractFileConnection createFileConnection(
                                                    int mode, 
                                                    String path, 
                                                    int flags, 
                                                    RecordWriter listener) {
        return new FileConnection(mode, path, flags, listener);
    }    
    
    
    @Override
    protected InputStream openResponseStream(Object c) throws IOException {
        InputStream is;
        // getInputStream throws for error statuses such as 404, and the error body is then read
        // from getErrorStream. A failed connection also lands here with no error stream, and the
        // caller then gets an empty stream instead of an exception.
        try {
            is = ((HttpURLConnection)c).getInputStream();
        } catch (IOException e) {
            is = ((HttpURLConnection)c).getErrorStream();
            if (is == null) {
                is = new ByteArrayInputStream(new byte[0]);
            }
        }
        return is;
    }    
    
    
    @Override
    protected void closeHttp(Object c) {
        ((HttpURLConnection)c).disconnect();
    }    
    
    
    @Override
    protected Object openDatagram(
                                String host, 
                                int port, 
                                EntryRecord er) {
        try {
            final DatagramSocket socket = new DatagramSocket();
            // Connecting fixes the peer, so sendDatagram can build packets without an address, and
            // receive accepts only datagrams from that host and port.
            socket.connect(InetAddress.getByName(host), port);
            return socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    protected Object openHttp(
                                String url, 
                                boolean hasBody, 
                                String method, 
                                int timeout, 
                                EntryRecord er) throws IOException {
        try {
            final URL u = new URL(url);
            final HttpURLConnection conn;
            URLConnection c = u.openConnection();
            conn = (HttpURLConnection) c;
            c.setDoInput(true);
            c.setDoOutput(hasBody);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            // Redirects are not followed, so a 3xx status and its Location header reach the caller
            // through sendRequest and headerValue.
            conn.setInstanceFollowRedirects(false);
            return c;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    public long[] getFreeSpace() {
        long rs[];
        try {
            // File.getFreeSpace is looked up reflectively as it may be missing
            final File f = new File(".");
            // If the lookup or the call fails for any reason, all four slots are -1.
            final Method m = f.getClass().getMethod("getFreeSpace", (Class[])null);
            final long s = ((Number) m.invoke(f, (Object[])null)).longValue();
            // The one free-space figure fills all four slots.
            rs = new long[]{ s, s, s, s };
        } catch (Exception e) {
            rs = new long[]{-1, -1, -1, -1};
        }
        return rs;
    }    
    
    
    @Override
    protected void setHeader(Object c, String name, String val) {
        final HttpURLConnection conn = (HttpURLConnection) c;
        // A later call with the same name replaces the earlier value. This must happen before
        // writeBody or sendRequest connects the handle, or HttpURLConnection throws.
        conn.setRequestProperty(name, val);
    }    
    
    
    @Override
    protected void writeBody(Object c, ByteSlice body) {
        try {
            final HttpURLConnection conn = (HttpURLConnection) c;
            // Opening the output stream connects, and closing it ends the body. Call this before
            // sendRequest, because writing after the response has been read is rejected.
            final OutputStream os = conn.getOutputStream();
            try {
                os.write(body.data, body.offset, body.length);
            } finally {
                os.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased and never checked, so t is thrown as it is, checked or not.
        // Callers write "throw sneakyThrow(t)" so that the compiler sees the method end there.
        throw (T) t;
    }
    
}
