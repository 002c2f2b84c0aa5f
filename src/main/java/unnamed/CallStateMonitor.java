/*
 * Keeps at most one MediaPlayback session and passes call-state changes to it. The constructor
 * posts a PhoneListenerRegistrar to the UI thread, which reads the current call state into inCall
 * and registers a CallStateListener. That listener updates inCall and calls the active session.
 * open replaces the session, closing the old one, and handle closes it and unregisters the
 * listener. Both methods are synchronized on this monitor, which is the same lock the listener
 * takes.
 */
package unnamed;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class CallStateMonitor implements SessionFactory, Handler2 {
    public final LogBuffer log;
    final Activity activity;
    final PhoneConfig config;
    boolean inCall;
    MediaPlayback activeSession;
    PhoneStateListener phoneListener;

    public CallStateMonitor(LogBuffer logBuffer, Activity activity, PhoneConfig config)
    {
        this.log = logBuffer;
        this.activity = activity;
        this.config = config;
        // Registration runs later on the UI thread, so phoneListener stays null until then, which
        // handle checks for.
        activity.runOnUiThread(new PhoneListenerRegistrar(this));
    }

    @Override
    public final Cursor2 current()
    {
        return this.activeSession;
    }

    public final PhoneConfig getConfig()
    {
        return this.config;
    }

    @Override
    public final synchronized Cursor2 open(String url, StateListener listener, EntryRecord options)
    {
        // Opening a new session closes the previous one first.
        if (this.activeSession != null) {
            this.activeSession.close();
        }
        this.activeSession = new MediaPlayback(this, url, listener, options);
        return this.activeSession;
    }

    @Override
    public final synchronized void handle(Object[] args)
    {
        // Closes and drops the session, then stops phone-state listening (0 means no events) if a
        // listener was registered.
        if (this.activeSession != null) {
            this.activeSession.close();
            this.activeSession = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager)this.activity.getSystemService("phone");
        if (this.phoneListener != null)
            telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
    }
}
