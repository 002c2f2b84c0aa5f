/*
 * Names a thread that runs AbstractFileConnection.runOperation for one connection, started by the
 * dispatcher.
 */
package com.symerex.client.sys.net;

final class FileOpThread extends Thread {
	private final AbstractFileConnection owner;

	FileOpThread(AbstractFileConnection owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public final void run() {
		AbstractFileConnection.runOperation(this.owner);
	}
}
