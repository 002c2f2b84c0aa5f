package com.symerex.client.sys.device;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Registers a PhoneSignalListener for signal strength changes and posts it to the UI thread. */
final class PhoneListenerStarter implements Runnable {
	/** The device whose signal strength is monitored. */
	private AndroidDevice device;

	/**
	 * Construct a new PhoneListenerStarter task for the specified device.
	 *
	 * @param device - the running device that invoked this task
	 */
	PhoneListenerStarter(AndroidDevice device) {
		this.device = device;
	}

	/**
	 * Creates the PhoneStateListener and registers with the telephony TelephonyManager to monitor signal strength changes.
	 */
	@Override
	public final void run() {
		// The null check stops a second run from registering another listener while one is still
		// set.
		if (device.signalListener == null) {
			device.signalListener = new PhoneSignalListener(device);
			((TelephonyManager) device.activity.getSystemService("phone")).listen(device.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			// The listener's run() on the UI thread deregisters it and clears the field again.
			device.activity.runOnUiThread(device.signalListener);
		}
	}
}
