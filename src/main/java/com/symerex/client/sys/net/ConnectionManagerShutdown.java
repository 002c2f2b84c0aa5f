package com.symerex.client.sys.net;

import unnamed.Handler2;

final class ConnectionManagerShutdown implements Handler2 {
    private ApacheHttpTransport owner;
    ConnectionManagerShutdown(ApacheHttpTransport owner) {
        this.owner = owner;
    }

    /**
     * Shuts down the shared connection pool when the scheduler runs its shutdown hooks.
     */
    @Override
    public final void handle(Object[] args) {
        this.owner.connectionManager.shutdown();
    }
}
