/*
 * Turns telephony call-state callbacks into an in-call flag, where only off-hook counts and
 * ringing or idle count as not in a call. The flag is compared and stored on the registrar's owner
 * under that owner's lock. A real change is forwarded to the owner's current source when that
 * source is a PlaybackImpl.
 */
package com.symerex.lib.mobidrm;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener
  extends PhoneStateListener
{
  private ListenerRegistrar registrar;
  
  CallStateListener(ListenerRegistrar registrar)
  {
    this.registrar = registrar;
  }
  
  @Override
  public final void onCallStateChanged(int state, String incomingNumber)
  {
    // 2 is TelephonyManager.CALL_STATE_OFFHOOK
    boolean offHook;
    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
      offHook = true;
    } else {
      offHook = false;
    }
    PlaybackImpl playback;
    synchronized (this.registrar.owner)
    {
      // Repeated states return here, so the playback hears each change only once.
      if (offHook == this.registrar.owner.inCall) {
        return;
      }
      this.registrar.owner.inCall = offHook;
      if (!(this.registrar.owner.currentSource instanceof PlaybackImpl)) {
        return;
      }
      playback = (PlaybackImpl)this.registrar.owner.currentSource;
      if (playback == null) {
        return;
      }
    }
    // Called after leaving the owner's lock, so the playback's own lock is not taken while the
    // owner's is held.
    playback.onCallActiveChanged(offHook);
  }
}
