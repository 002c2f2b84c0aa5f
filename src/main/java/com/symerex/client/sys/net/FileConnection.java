/*
 * Implements the file hooks of AbstractFileConnection with RandomAccessFile for open files and
 * File for directories. The open methods return the handle, either a RandomAccessFile or a
 * directory File, that the read, write, seek, size, truncate, list and close methods cast back.
 * Creating, deleting and probing take a path string and need no handle.
 */
package com.symerex.client.sys.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.RecordWriter;

public final class FileConnection extends AbstractFileConnection {

    public FileConnection(int mode, String path, int flags, RecordWriter listener) {
        super(mode, path, flags, listener);
    }

    @Override
    protected int readBytes(Object o, byte[] b, int offset, int len)
            throws IOException {
        return ((RandomAccessFile) o).read(b, offset, len);
    }

    @Override
    protected long seekTo(Object o, long pos, int whence) throws IOException {
        RandomAccessFile f = (RandomAccessFile) o;
        // whence 17 counts from the end and 18 from the current pointer; any other value is
        // absolute. For example, with length 100, seekTo(o, -10, 17) moves to 90.
        switch (whence) {
            case 17:
                pos += f.length();
                break;
            case 18:
                pos += f.getFilePointer();
                break;
            default:
                break;
        }
        // A result before the start clamps to 0: with length 100, seekTo(o, -200, 17) gives -100
        // and then 0. The returned value is the position actually used.
        if (pos < 0) {
            pos = 0;
        }
        f.seek(pos);
        return pos;
    }

    @Override
    protected Object openDir(String name) throws IOException {
        File f = new File(name);
        if (!f.isDirectory()) {
            throw new IOException("not a directory");
        }
        return f;
    }

    @Override
    protected Enumeration<String> listEntries(Object dir) {
        File[] files = ((File) dir).listFiles();
        Vector<String> v = new Vector<String>(files.length);
        for (int i = 0; i < files.length; ++i) {
            v.add(files[i].getName());
        }
        return v.elements();
    }

    @Override
    protected String resolveName(String parent, String name) {
        // The name comes back only when parent/name is an existing directory; a plain file or a
        // missing entry gives null.
        return new File(parent + "/" + name).isDirectory() ? name : null;
    }

    @Override
    protected Object openForRead(String name) throws FileNotFoundException {
        File f = new File(name);
        // A missing file gives null, not FileNotFoundException.
        return f.exists() ? new RandomAccessFile(name, "r") : null;
    }

    @Override
    protected void writeBytes(Object o, byte[] b, int offset, int len)
            throws IOException {
        ((RandomAccessFile) o).write(b, offset, len);
    }

    @Override
    protected String[][] listDir(Object o) {
        File[] files = ((File) o).listFiles();
        String[][] rs = new String[files.length][];
        for (int i = 0; i < files.length; ++i) {
            // Each row is name, size in bytes, "file" or "dir", and last-modified milliseconds.
            // Anything that is not a plain file is reported as "dir".
            rs[i] = new String[] { files[i].getName(),
                                  String.valueOf(files[i].length()),
                                  files[i].isFile() ? "file" : "dir",
                                          String.valueOf(files[i].lastModified())
            };
        }
        return rs;
    }

    @Override
    protected Object openForWrite(String path) throws FileNotFoundException {
        // Mode "rw" creates a missing file and keeps existing content; truncate empties it when
        // needed.
        return new RandomAccessFile(path, "rw");
    }

    @Override
    final void createDir(String name) {
        // mkdir makes only the last path element, so the parent directory must already exist.
        new File(name).mkdir();
    }

    @Override
    protected void truncate(Object o) throws IOException {
        ((RandomAccessFile) o).setLength(0);
    }

    @Override
    protected long fileSize(Object o) throws IOException {
        return ((RandomAccessFile) o).length();
    }

    @Override
    protected String[] listRoots() {
        File[] files = File.listRoots();
        String[] roots = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            roots[i] = files[i].getAbsolutePath();
        }
        return roots;
    }

    @Override
    protected void closeHandle(Object o) throws IOException {
        ((RandomAccessFile) o).close();
    }

    @Override
    final void deleteFile(String name) throws IOException {
        File f = new File(name);
        // delete also returns false for a missing file or a non-empty directory, and both cases
        // throw.
        boolean ok = f.delete();
        if (!ok) {
            throw new IOException("delete failed");
        }
    }


}
