/*
 * Input stream of a socket whose close() shuts down only the input half, leaving the socket and
 * its output open until closed.
 */
package com.symerex.client.sys.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class ShutdownInputStream extends FilterInputStream {

    private final Socket s;

    ShutdownInputStream(AndroidNetBase base, InputStream is, Socket s) {
        super(is);
        this.s = s;       
    }
    
    
    @Override
    public final void close() throws IOException {
        s.shutdownInput();
    }
    
    
}
