/*
 * Listens for one SmsConnection's sent broadcast. It matches the id in the intent data's
 * scheme-specific part, unregisters itself, moves state 2 to 3 under the connection's lock and,
 * unless cancelled, calls messageSent. Any failure is swallowed.
 */
package com.symerex.client.sys.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SmsSentReceiver extends BroadcastReceiver {
	private SmsConnection smsOp;

	SmsSentReceiver(SmsConnection smsOp) {
		this.smsOp = smsOp;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int code = Integer.parseInt(intent.getData().getSchemeSpecificPart());
			if (code != this.smsOp.id) return;
			try {
				this.smsOp.context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {}
			synchronized (this.smsOp) {
				// Only a change from state 2 is acted on, so a repeated broadcast changes nothing.
				if (this.smsOp.state != 2) return;
				this.smsOp.state = 3;
				if (this.smsOp.cancelled) return;
			}
			this.smsOp.listener.messageSent(this.smsOp);
		} catch (Throwable e) {}
	}
}
