/*
 * Output stream of a socket whose close() shuts down only the output half, sending end of stream
 * while input stays open.
 */
package com.symerex.client.sys.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

final class ShutdownOutputStream extends FilterOutputStream {

    private final Socket s;

    ShutdownOutputStream(AndroidNetBase base, OutputStream os, Socket s) {
        super(os);
        this.s = s;       
    }
    
    
    @Override
    public final void close() throws IOException {
        s.shutdownOutput();
    }
    
    
}
