/*
 * Platform implementation that answers each handle request by passing the activity and the
 * playback engine to the callback; launchPlayer installs it with Platform.setInstance.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;

import unnamed.LocationResult;
import unnamed.Platform;
import unnamed.ResultCallback;

public final class PlayerSetup extends Platform
{
  private Activity       activity;
  private LocationResult engine;

  public PlayerSetup(Activity context,LocationResult engine)
  {
    activity        = context;
    this.engine = engine;
  }

  @Override
  protected final void handle(ResultCallback callback)
  {
    callback.onResult(activity,engine);
  }
}
