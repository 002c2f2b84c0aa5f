/*
 * UI-thread task that applies one configure request to the activity. Window flags 8 turn
 * fullscreen on, any other nonzero value turns it off, and 0 leaves the window alone. It then sets
 * the orientation if asked and installs a new scene root in the renderer. A failure is logged
 * through the clock's log.
 */
package com.symerex.client.android;

import android.app.Activity;
import android.view.WindowManager;

import unnamed.Visitor;

final class ScreenConfigTask implements Runnable
{
  private RootLayout owner;
  private int        windowFlags;
  private Activity   activity;
  private boolean    changeOrientation;
  private int        orientation;
  private Visitor    scene;

  ScreenConfigTask(RootLayout owner,int windowFlags,Activity activity,
    boolean changeOrientation,int orientation,Visitor scene)
  {
    this.owner             = owner;
    this.windowFlags       = windowFlags;
    this.activity          = activity;
    this.changeOrientation = changeOrientation;
    this.orientation       = orientation;
    this.scene             = scene;
  }

  @Override
  public final void run()
  {
    try
    {
      if  (windowFlags != 0)
      {
        if  (windowFlags == 8)
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fullscreen changes the space the layout gets, so a new layout pass is requested.
        owner.requestLayout();
      }
      if (changeOrientation)
      {
        activity.setRequestedOrientation(orientation);
      }

      if (scene != null) owner.renderer.setRoot(scene);
    }
    catch (Throwable t) { owner.clock.log.logError("screen.config",t); }
  }
}
