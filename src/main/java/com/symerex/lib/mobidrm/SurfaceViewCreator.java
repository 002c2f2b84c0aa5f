/*
 * Runnable the PlaybackImpl constructor posts to the UI thread. It builds a SurfaceView, registers
 * the playback as its holder callback, stores the view on the playback and hands it to the plugin
 * host. The surface callbacks then drive handleSurfaceChange.
 */
package com.symerex.lib.mobidrm;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class SurfaceViewCreator
  implements Runnable
{
  private PlaybackImpl playback;
  
  SurfaceViewCreator(PlaybackImpl playback, MobiMKPlayerSource session)
  {
    this.playback = playback;
  }
  
  @Override
  public final void run()
  {
    SurfaceView view = new SurfaceView(this.playback.session.activity);
    SurfaceHolder holder = view.getHolder();
    holder.addCallback(this.playback);
    // 3 is SURFACE_TYPE_PUSH_BUFFERS.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    this.playback.surfaceView = view;
    this.playback.session.pluginHost.replaceContent(view);
  }
}
