package com.symerex.lib.mobidrm;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Forwards telephony call state to the current playback so it can pause during a call and resume
 * afterwards.
 */
final class CallStateListener
  extends PhoneStateListener
{
  private ListenerRegistrar player;
  
  CallStateListener(ListenerRegistrar paramListenerRegistrar)
  {
    this.player = paramListenerRegistrar;
  }
  
  @Override
  public final void onCallStateChanged(int paramInt, String paramString)
  {
    // 2 is TelephonyManager.CALL_STATE_OFFHOOK
    boolean bool;
    if (paramInt == TelephonyManager.CALL_STATE_OFFHOOK) {
      bool = true;
    } else {
      bool = false;
    }
    PlaybackImpl localPlaybackImpl;
    // Only off-hook counts as in a call. The flag is compared and set under the owner lock, so
    // each change is forwarded once.
    synchronized (this.player.owner)
    {
      if (bool == this.player.owner.inCall) {
        return;
      }
      this.player.owner.inCall = bool;
      if (!(this.player.owner.currentSource instanceof PlaybackImpl)) {
        return;
      }
      localPlaybackImpl = (PlaybackImpl)this.player.owner.currentSource;
      if (localPlaybackImpl == null) {
        return;
      }
    }
    // This runs outside the owner lock. onCallActiveChanged takes the playback's own lock.
    localPlaybackImpl.onCallActiveChanged(bool);
  }
}
