package com.symerex.lib.mobidrm;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class SurfaceViewCreator
  implements Runnable
{
  private PlaybackImpl playback;
  
  SurfaceViewCreator(PlaybackImpl paramPlaybackImpl, MobiMKPlayerSource paramMobiMKPlayerSource)
  {
    this.playback = paramPlaybackImpl;
  }
  
  @Override
  public final void run()
  {
    // Runs on the UI thread. The callback is added before the view is attached so surfaceCreated
    // is not missed.
    SurfaceView localSurfaceView = new SurfaceView(this.playback.session.activity);
    SurfaceHolder localSurfaceHolder = localSurfaceView.getHolder();
    localSurfaceHolder.addCallback(this.playback);
    // 3 is SURFACE_TYPE_PUSH_BUFFERS.
    localSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    this.playback.surfaceView = localSurfaceView;
    this.playback.session.pluginHost.replaceContent(localSurfaceView);
  }
}
