package com.symerex.lib.mobidrm;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Starts listening to call state for a MobiMKPlayerSource; posted to the UI thread by its
 * constructor.
 */
final class ListenerRegistrar
  implements Runnable
{
  final MobiMKPlayerSource owner;
  
  ListenerRegistrar(MobiMKPlayerSource owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    CallStateListener listener = new CallStateListener(this);
    TelephonyManager telephonyManager = (TelephonyManager)this.owner.activity.getSystemService("phone");
    synchronized (this)
    {
      // inCall is seeded from the current call state (2 is off-hook) before listening starts. 32
      // requests call-state changes only.
      this.owner.inCall = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
      this.owner.phoneListener = listener;
    }
  }
}
