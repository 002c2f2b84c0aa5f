package com.symerex.client.sys.device;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Records signal strength changes; when run, stops monitoring phone signal strength. */
final class PhoneSignalListener extends PhoneStateListener implements Runnable {
	/** The device whose signal strength is monitored. */
	private AndroidDevice device;

	/**
	 * Construct a new PhoneSignalListener task for the specified device.
	 *
	 * @param device - the running device that invoked this task
	 */
	PhoneSignalListener(AndroidDevice device) {
		this.device = device;
	}

	/** Stores the latest signal strength on the device and notifies waiters on the device object. */
	@Override
	public final void onSignalStrengthChanged(int signal) {
		// Locks the device so a thread waiting on it wakes with the new value already stored.
		synchronized (device) {
			device.signalStrength = signal;
			device.notify();
		}
	}

	/**
	 * Removes the PhoneStateListener and de-registers with the telephony TelephonyManager to stop monitoring signal strength changes.
	 * This method is invoked from the UI thread as a callback.
	 */
	@Override
	public final void run() {
		// Only the currently registered listener deregisters, so a stale one leaves a newer
		// listener in place.
		if (device.signalListener == this) {
			((TelephonyManager) device.activity.getSystemService("phone")).listen(this, PhoneStateListener.LISTEN_NONE);
			// Clearing the field lets PhoneListenerStarter register a listener again.
			device.signalListener = null;
		}
	}
}
