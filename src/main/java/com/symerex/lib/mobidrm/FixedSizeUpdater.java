package com.symerex.lib.mobidrm;

final class FixedSizeUpdater
  implements Runnable
{
  private PlaybackImpl playback;
  
  FixedSizeUpdater(PlaybackImpl paramPlaybackImpl)
  {
    this.playback = paramPlaybackImpl;
  }
  
  @Override
  public final void run()
  {
    // Runs on the UI thread under the playback lock. setFixedSize leads to surfaceChanged, which
    // records the size.
    synchronized (this.playback)
    {
      if (this.playback.currentState.surface != null)
      {
        int i = this.playback.targetState.videoWidth;
        int j = this.playback.targetState.videoHeight;
        this.playback.callback.status(this.playback, "setFixedSize " + i + "x" + j);
        this.playback.currentState.surface.setFixedSize(i, j);
      }
      this.playback.surfaceView.invalidate();
      return;
    }
  }
}
