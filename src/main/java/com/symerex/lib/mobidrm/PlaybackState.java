package com.symerex.lib.mobidrm;

import android.view.SurfaceHolder;

/**
 * Immutable snapshot. Each with method returns a modified copy, so states can be swapped whole
 * under the playback lock.
 */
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
  
  /**
   * The boolean arguments are in the order audioOnly, ready, playing, seeking, unlike the field
   * order.
   */
  public PlaybackState(MobiMKPlayerSource paramMobiMKPlayerSource, String paramString, SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt3)
  {
    this.session = paramMobiMKPlayerSource;
    this.url = paramString;
    this.surface = paramSurfaceHolder;
    this.videoWidth = paramInt1;
    this.videoHeight = paramInt2;
    this.audioOnly = paramBoolean1;
    this.ready = paramBoolean2;
    this.playing = paramBoolean3;
    this.seeking = paramBoolean4;
    this.position = paramInt3;
  }
  
  /**
   * Keeps surface and video size and resets everything else, so the url branch of applyTransition
   * reloads.
   */
  public final PlaybackState clearSource()
  {
    return new PlaybackState(this.session, null, this.surface, this.videoWidth, this.videoHeight, false, false, false, false, 0);
  }
  
  public final PlaybackState withPosition(int paramInt)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking, paramInt);
  }
  
  /**
   * Also clears audioOnly, since a real video size means the stream has picture.
   */
  public final PlaybackState withVideoSize(int paramInt1, int paramInt2)
  {
    return new PlaybackState(this.session, this.url, this.surface, paramInt1, paramInt2, false, this.ready, this.playing, this.seeking, this.position);
  }
  
  public final PlaybackState withSurface(SurfaceHolder paramSurfaceHolder)
  {
    return new PlaybackState(this.session, this.url, paramSurfaceHolder, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking, this.position);
  }
  
  public final PlaybackState withReady(boolean paramBoolean)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, paramBoolean, this.playing, this.seeking, this.position);
  }
  
  /**
   * Flips the flag: set when a seek is issued, cleared when it completes.
   */
  public final PlaybackState toggleSeeking()
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, this.playing, this.seeking ^ true, this.position);
  }
  
  public final PlaybackState withPlaying(boolean paramBoolean)
  {
    return new PlaybackState(this.session, this.url, this.surface, this.videoWidth, this.videoHeight, this.audioOnly, this.ready, paramBoolean, this.seeking, this.position);
  }
}
