/*
 * Runnable that applyTransition posts to the UI thread when a prepared player's wanted video size
 * differs from the current one. Under the playback's lock it sizes the attached surface to the
 * target width and height and reports that as a status. It then redraws the view, even when no
 * surface is attached.
 */
package com.symerex.lib.mobidrm;

final class FixedSizeUpdater
  implements Runnable
{
  private PlaybackImpl playback;
  
  FixedSizeUpdater(PlaybackImpl playback)
  {
    this.playback = playback;
  }
  
  @Override
  public final void run()
  {
    synchronized (this.playback)
    {
      if (this.playback.currentState.surface != null)
      {
        int width = this.playback.targetState.videoWidth;
        int height = this.playback.targetState.videoHeight;
        this.playback.callback.status(this.playback, "setFixedSize " + width + "x" + height);
        this.playback.currentState.surface.setFixedSize(width, height);
      }
      this.playback.surfaceView.invalidate();
      return;
    }
  }
}
