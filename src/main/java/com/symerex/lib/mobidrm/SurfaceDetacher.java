/*
 * Runnable that shutdownPlayer posts to the UI thread. It unhooks the playback from the current
 * surface's callbacks, if there is a surface, then has the plugin host remove the surface view.
 */
package com.symerex.lib.mobidrm;

final class SurfaceDetacher
  implements Runnable
{
  private PlaybackImpl playback;
  
  SurfaceDetacher(PlaybackImpl playback)
  {
    this.playback = playback;
  }
  
  @Override
  public final void run()
  {
    if ((this.playback.currentState != null) && (this.playback.currentState.surface != null)) {
      this.playback.currentState.surface.removeCallback(this.playback);
    }
    this.playback.session.pluginHost.removeContent(this.playback.surfaceView);
  }
}
