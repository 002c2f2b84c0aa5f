/*
 * Records whether the phone is off-hook on the shared CallStateMonitor and tells the monitor's
 * active playback session when that changes. The check and update happen under the monitor's lock,
 * but the session is called after the lock is released.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener {
    private PhoneListenerRegistrar registrar;

    CallStateListener(PhoneListenerRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final void onCallStateChanged(int state, String number) {
        // Only OFFHOOK counts as in a call, so ringing and idle both give false.
        boolean offHook = state == TelephonyManager.CALL_STATE_OFFHOOK;
        MediaPlayback session;
        synchronized (this.registrar.monitor)
        {
            session = this.registrar.monitor.activeSession;

            // A repeated report of the same state returns early, so the session only hears real
            // transitions.
            if (offHook == this.registrar.monitor.inCall) {
                return;
            }

            this.registrar.monitor.inCall = offHook;

            // With no open session inCall is still updated, but there is nobody to notify.
            if (session == null) return;
        }

        session.updatePlayback(offHook);
    }
}
