package com.symerex.client.sys.net;

final class RequestAbortTimer extends Thread {
    private HttpRequestHolder state;

    RequestAbortTimer(ApacheHttpTransport owningTransport, HttpRequestHolder holder) {
        this.state = holder;
    }

    /**
     * Waits up to 150 ms on the holder, then aborts unless the request was marked consumed by
     * then. The abort runs outside the lock.
     */
    @Override
    public final void run() {
        synchronized (this.state) {
            try {
                this.state.wait(150);
            } catch (InterruptedException interruptEx) {
            }
            if (this.state.consumed) {
                return;
            }
        }
        this.state.request.abort();
    }
}
