/*
 * Runnable that CallStateMonitor's constructor posts to the UI thread. It seeds monitor.inCall
 * from the current call state, registers a CallStateListener for call-state events, and stores it
 * in monitor.phoneListener so that handle can unregister it.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class PhoneListenerRegistrar implements Runnable {
    final CallStateMonitor monitor;

    PhoneListenerRegistrar(CallStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run()
    {
        CallStateListener listener = new CallStateListener(this);
        TelephonyManager telephonyManager = (TelephonyManager)this.monitor.activity.getSystemService("phone");
        synchronized (this)
        {
            this.monitor.inCall = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);

            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

            this.monitor.phoneListener = listener;
        }
    }
}
