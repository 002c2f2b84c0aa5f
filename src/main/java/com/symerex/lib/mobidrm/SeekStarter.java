/*
 * Runnable that applyTransition posts to the UI thread when playback must start at a position
 * other than the current one. Under the playback's lock it starts the player, marks it playing,
 * then seeks and stores the position in the current state. The next transition therefore finds the
 * positions equal and does not seek again, while the seeking flag is left as it was.
 */
package com.symerex.lib.mobidrm;

final class SeekStarter
  implements Runnable
{
  private PlaybackImpl playback;
  private int seekPosition;
  
  SeekStarter(PlaybackImpl playback, int seekPosition)
  {
    this.playback = playback;
    this.seekPosition = seekPosition;
  }
  
  @Override
  public final void run()
  {
    synchronized (this.playback)
    {
      this.playback.callback.status(this.playback, "starting");
      this.playback.mediaPlayer.start();
      this.playback.currentState = this.playback.currentState.withPlaying(true);
      this.playback.callback.status(this.playback, "seekTo " + this.seekPosition);
      new StringBuilder("seekTo ").append(this.seekPosition).toString();
      this.playback.mediaPlayer.seekTo(this.seekPosition);
      this.playback.currentState = this.playback.currentState.withPosition(this.seekPosition);
      return;
    }
  }
}
