package com.symerex.lib.mobidrm;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.symerex.vome.mobitvjni;

import unnamed.Cursor2;
import unnamed.EntryRecord;
import unnamed.Handler2;
import unnamed.LogBuffer;
import unnamed.PhoneConfig;
import unnamed.SessionFactory;
import unnamed.StateListener;

/**
 * The DRM player's public entry: a SessionFactory like unnamed.CallStateMonitor that opens
 * PlaybackImpl players on one shared native player, keeps at most one open, and tells it when a
 * call goes off-hook or ends. As a Handler2 it is the shutdown task: it closes the player and stops
 * listening to call state.
 */
public final class MobiMKPlayerSource
  implements SessionFactory, Handler2
{
  final LogBuffer log;
  final Activity activity;
  final PhoneConfig pluginHost;
  private final byte[] privateKey;
  private final mobitvjni player;
  boolean inCall;
  Cursor2 currentSource;
  PhoneStateListener phoneListener;
  
  public MobiMKPlayerSource(LogBuffer log, Activity activity, PhoneConfig pluginHost, byte[] paramArrayOfByte)
  {
    this.log = log;
    this.activity = activity;
    this.pluginHost = pluginHost;
    this.privateKey = paramArrayOfByte;
    this.player = new mobitvjni();
    activity.runOnUiThread(new ListenerRegistrar(this));
  }
  
  @Override
  public final Cursor2 current()
  {
    return this.currentSource;
  }
  
  @Override
  public final synchronized Cursor2 open(String url, StateListener listener, EntryRecord options)
  {
    // Opening a new player closes the previous one first; both use the same native player.
    if (this.currentSource != null) {
      this.currentSource.close();
    }
    this.currentSource = new PlaybackImpl(this, url, listener, options, this.privateKey, this.player);
    return this.currentSource;
  }
  
  @Override
  public final synchronized void handle(Object[] args)
  {
    // Closes and drops the player, then stops call-state listening (0 means no events).
    if (this.currentSource != null)
    {
      this.currentSource.close();
      this.currentSource = null;
    }
    TelephonyManager telephonyManager = (TelephonyManager)this.activity.getSystemService("phone");
    if (this.phoneListener != null) {
      telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
    }
  }
}
