package unnamed;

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
            // inCall is seeded from the current call state (2 is off-hook) before listening
            // starts. 32 requests call-state changes only.
            this.monitor.inCall = (telephonyManager.getCallState() == 2);

            telephonyManager.listen(listener, 32);

            this.monitor.phoneListener = listener;
        }
    }
}
