/*
 * Gives a request whose response was not read to the end up to 150 ms to be marked consumed. If it
 * still is not consumed after that, the request is aborted.
 */
package com.symerex.client.sys.net;

final class RequestAbortTimer extends Thread {
    private HttpRequestHolder holder;

    RequestAbortTimer(ApacheHttpTransport owningTransport, HttpRequestHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        synchronized (this.holder) {
            try {
                this.holder.wait(150);
            } catch (InterruptedException interruptEx) {
            }
            // The consumed flag is read under the holder's lock, the same lock closeHttp and
            // onEndOfData use to access it.
            if (this.holder.consumed) {
                return;
            }
        }
        this.holder.request.abort();
    }
}
