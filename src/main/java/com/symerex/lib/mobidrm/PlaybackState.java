/*
 * Immutable snapshot of one player's state: url, surface, video size, audio-only flag, readiness,
 * playing and seeking flags, and position. PlaybackImpl keeps one snapshot for what the player is
 * doing and one for what is wanted. It changes either only by swapping in a copy built by the
 * methods below, each of which changes just the fields it names unless noted.
 */
package com.symerex.lib.mobidrm;

import android.view.SurfaceHolder;

final class PlaybackState
{
  final MobiMKPlayerSource session;
  public final boolean audioOnly;
  public final String url;
  public final SurfaceHolder surface;
  public final int videoWidth;
  public final int videoHeight;
  public final int position;
  public final boolean playing;
  public final boolean seeking;
  public final boolean ready;
  
  public PlaybackState(MobiMKPlayerSource session, String url, SurfaceHolder surface, int videoWidth, int videoHeight, boolean audioOnly, boolean ready, boolean playing, boolean seeking, int position)
  {
    this.session = session;
    this.url = url;
    this.surface = surface;
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;
    this.audioOnly = audioOnly;
    this.ready = ready;
    this.playing = playing;
    this.seeking = seeking;
    this.position = position;
  }
  
  /**
   * Keeps the session, surface and video size. It drops the url and resets audio-only, readiness,
   * playing, seeking and position, so comparing against a target that still has a url counts as a
   * source change.
   */
  public final PlaybackState clearSource()
  {
    return new PlaybackState(this.session, null, this.surface, this.videoWidth, this.videoHeight, false, false, false, false, 0);
  }
  
  public final PlaybackState withPosition(int position)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking, position);
  }
  
  /**
   * Also clears audioOnly, so a stream given a real size is treated as video and pauses on surface
   * loss.
   */
  public final PlaybackState withVideoSize(int videoWidth, int videoHeight)
  {
    return new PlaybackState(this.session, this.url, this.surface, videoWidth, videoHeight, false, this.ready, this.playing, this.seeking, this.position);
  }
  
  public final PlaybackState withSurface(SurfaceHolder surface)
  {
    return new PlaybackState(this.session, this.url, surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking, this.position);
  }
  
  public final PlaybackState withReady(boolean ready)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, ready, this.playing, this.seeking, this.position);
  }
  
  /**
   * Flips seeking. seek sets it when it issues a seek, and onSeekComplete flips it back once
   * current and target positions agree.
   */
  public final PlaybackState toggleSeeking()
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking ^ true, this.position);
  }
  
  public final PlaybackState withPlaying(boolean playing)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, playing, this.seeking, this.position);
  }
}
