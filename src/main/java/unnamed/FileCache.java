package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A persistent key->bytes store behind cache.* and the env.write/env.read broadcasts. Each key is
 * one file in the app's private "cache" directory, so separate instances share the data. With a
 * null CommandSink an operation runs at once on the caller's thread; with a sink it is queued on
 * the one "Cache" thread and its result goes to the sink. A queued write is kept in memory until
 * it reaches the file.
 */
public final class FileCache {
    /** Marks a queued removal in the pending map. */
    private static final Object REMOVED = new Object();
    /** File path -> the ByteSlice or REMOVED queued for it and not yet on disk. */
    private static final HashMap pending = new HashMap();
    /** Guards pending and every file operation. */
    private static final Object lock = new Object();
    private static final Vector queue = new Vector();
    private static Thread worker;

    private final File dir;

    public FileCache(Context ctx) {
        this.dir = ctx.getDir("cache", Context.MODE_PRIVATE);
    }

    /**
     * Stores data under key; null data removes the key. Success calls s.onSuccess(), failure
     * s.onError(error).
     */
    public void store(final String key, final ByteSlice data, final CommandSink s) {
        final File file = fileOf(key);
        if (s == null) {
            synchronized (lock) {
                // A write queued earlier for this key is superseded.
                pending.remove(file.getPath());
                try {
                    write(key, data);
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
            }
            return;
        }
        final Object value = data != null ? data : REMOVED;
        synchronized (lock) {
            pending.put(file.getPath(), value);
        }
        post(new Runnable() {
            public void run() {
                String error = null;
                synchronized (lock) {
                    // Only the latest store of the key reaches the file.
                    if (pending.get(file.getPath()) == value) {
                        try {
                            write(key, data);
                        } catch (IOException e) {
                            error = e.toString();
                        }
                        pending.remove(file.getPath());
                    }
                }
                if (error == null) {
                    s.onSuccess();
                } else {
                    s.onError(error);
                }
            }
        });
    }

    /**
     * With s null, returns the data stored under key, or null. Otherwise the result goes to
     * s.onData(key, data) and null is returned.
     */
    public ByteSlice fetch(final String key, final CommandSink s) {
        if (s == null) {
            try {
                return read(key);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        post(new Runnable() {
            public void run() {
                ByteSlice data;
                try {
                    data = read(key);
                } catch (IOException e) {
                    s.onError(e.toString());
                    return;
                }
                s.onData(key, data);
            }
        });
        return null;
    }

    /**
     * With s null, returns every key. Otherwise the keys go to s.onKeys and null is returned.
     */
    public String[] keys(final CommandSink s) {
        if (s == null) {
            return listKeys();
        }
        post(new Runnable() {
            public void run() {
                s.onKeys(listKeys());
            }
        });
        return null;
    }

    /**
     * Removes every key, then calls s.onSuccess(), or s.onError(error) if a file could not be
     * removed.
     */
    public void clear(final CommandSink s) {
        if (s == null) {
            try {
                synchronized (lock) {
                    dropPending();
                }
                removeAll();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            return;
        }
        // Writes queued before the clear are dropped; later ones still run after it.
        synchronized (lock) {
            dropPending();
        }
        post(new Runnable() {
            public void run() {
                try {
                    removeAll();
                } catch (IOException e) {
                    s.onError(e.toString());
                    return;
                }
                s.onSuccess();
            }
        });
    }

    /**
     * 2 PERSISTED (on disk), 1 INMEMORY (a queued write not yet on disk), 0 DEFINED (being written
     * to disk, not yet readable), -1 UNDEFINED.
     */
    public int status(String key) {
        File file = fileOf(key);
        synchronized (lock) {
            Object value = pending.get(file.getPath());
            if (value != null) {
                return value == REMOVED ? -1 : 1;
            }
            if (file.isFile()) {
                return 2;
            }
            return tempOf(key).isFile() ? 0 : -1;
        }
    }

    /**
     * Free bytes where the cache is stored.
     */
    public long available() throws IOException {
        if (!this.dir.isDirectory()) {
            throw new IOException("cache directory unavailable: " + this.dir);
        }
        return this.dir.getUsableSpace();
    }

    /**
     * The size of the data stored under key, or -1 if there is none.
     */
    public long fileSize(String key) {
        File file = fileOf(key);
        synchronized (lock) {
            Object value = pending.get(file.getPath());
            if (value != null) {
                return value == REMOVED ? -1 : ((ByteSlice) value).length;
            }
            return file.isFile() ? file.length() : -1;
        }
    }

    private static void post(Runnable task) {
        synchronized (queue) {
            queue.addElement(task);
            if (worker == null) {
                worker = new Thread("Cache") {
                    public void run() {
                        while (true) {
                            Runnable next;
                            synchronized (queue) {
                                while (queue.isEmpty()) {
                                    try {
                                        queue.wait();
                                    } catch (InterruptedException ignore) {
                                    }
                                }
                                next = (Runnable) queue.elementAt(0);
                                queue.removeElementAt(0);
                            }
                            next.run();
                        }
                    }
                };
                worker.setDaemon(true);
                worker.start();
            }
            queue.notify();
        }
    }

    /**
     * Writes to a temporary file first and renames it, so a reader sees either the old or the new
     * data.
     */
    private void write(String key, ByteSlice data) throws IOException {
        File file = fileOf(key);
        if (data == null) {
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot remove " + key);
            }
            return;
        }
        File temp = tempOf(key);
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data.data, data.offset, data.length);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + key);
        }
    }

    private ByteSlice read(String key) throws IOException {
        File file = fileOf(key);
        synchronized (lock) {
            Object value = pending.get(file.getPath());
            if (value != null) {
                return value == REMOVED ? null : (ByteSlice) value;
            }
            if (!file.isFile()) {
                return null;
            }
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int done = 0;
                while (done < bytes.length) {
                    int n = in.read(bytes, done, bytes.length - done);
                    if (n < 0) {
                        break;
                    }
                    done += n;
                }
                return new ByteSlice(bytes, 0, done);
            } finally {
                in.close();
            }
        }
    }

    private String[] listKeys() {
        synchronized (lock) {
            Vector keys = new Vector();
            String[] names = this.dir.list();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i].startsWith("k")) {
                        String key = decode(names[i].substring(1));
                        Object value = pending.get(fileOf(key).getPath());
                        if (value != REMOVED) {
                            keys.addElement(key);
                        }
                    }
                }
            }
            // Keys whose first write is still queued.
            String prefix = fileOf("").getPath();
            for (Iterator it = pending.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String path = (String) e.getKey();
                if (e.getValue() != REMOVED && path.startsWith(prefix)) {
                    String key = decode(path.substring(prefix.length()));
                    if (!keys.contains(key)) {
                        keys.addElement(key);
                    }
                }
            }
            String[] result = new String[keys.size()];
            keys.copyInto(result);
            return result;
        }
    }

    private void removeAll() throws IOException {
        synchronized (lock) {
            String[] names = this.dir.list();
            if (names == null) {
                return;
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith("k")) {
                    File file = new File(this.dir, names[i]);
                    if (!file.delete()) {
                        throw new IOException("cannot remove " + decode(names[i].substring(1)));
                    }
                }
            }
        }
    }

    /** Forgets the queued writes of this directory; their tasks then do nothing. */
    private void dropPending() {
        String prefix = fileOf("").getPath();
        for (Iterator it = pending.keySet().iterator(); it.hasNext();) {
            if (((String) it.next()).startsWith(prefix)) {
                it.remove();
            }
        }
    }

    /** The key's file: "k" and the URL-encoded key, with '.' and '*' escaped too. */
    private File fileOf(String key) {
        return new File(this.dir, "k" + encode(key));
    }

    private File tempOf(String key) {
        return new File(this.dir, "t" + encode(key));
    }

    private static String encode(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8").replace(".", "%2E").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String decode(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
