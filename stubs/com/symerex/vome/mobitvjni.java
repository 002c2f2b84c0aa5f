package com.symerex.vome;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * STAND-IN. The real mobitvjni is the JNI wrapper of the native SymeRex Mediakit player and
 * MobiDRM engine, which cannot be had here. This stand-in hands playback on to
 * android.media.MediaPlayer, so clear content plays. It has no DRM: the private key and licence
 * calls always refuse with MK_E_NSUP, so protected content ends in an ERROR event. The other engine
 * calls that MediaPlayer has no counterpart for return MK_E_NSUP as well.
 */
public final class mobitvjni
  implements MKPlayerInterface
{
  private final MediaPlayer mp;
  // MediaPlayer throws or reports an error when asked to play, pause, stop, seek or measure before
  // it is prepared; the engine ignores such calls instead.
  private volatile boolean prepared;
  private volatile OnBufferingUpdateListener bufferingUpdateListener;
  private volatile OnCompletionListener completionListener;
  private volatile OnErrorListener errorListener;
  private volatile OnInfoListener infoListener;
  private volatile OnPreparedListener preparedListener;
  private volatile OnSeekCompleteListener seekCompleteListener;
  private volatile OnVideoSizeChangedListener videoSizeChangedListener;
  
  public mobitvjni()
  {
    this.mp = new MediaPlayer();
    Forwarder forwarder = new Forwarder();
    this.mp.setOnCompletionListener(forwarder);
    this.mp.setOnErrorListener(forwarder);
    this.mp.setOnInfoListener(forwarder);
    this.mp.setOnPreparedListener(forwarder);
    this.mp.setOnSeekCompleteListener(forwarder);
    this.mp.setOnVideoSizeChangedListener(forwarder);
  }
  
  /**
   * Passes MediaPlayer's events on to the engine listeners, with this player as the source. The
   * engine reports buffering as 0 when a stall begins and 100 when play goes on, so MediaPlayer's
   * buffering start and end infos (701/702) feed onBufferingUpdate; its download percentage does
   * not.
   */
  private final class Forwarder
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener
  {
    @Override
    public void onCompletion(MediaPlayer mp)
    {
      OnCompletionListener listener = completionListener;
      if (listener != null) {
        listener.onCompletion(mobitvjni.this);
      }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      prepared = false;
      OnErrorListener listener = errorListener;
      return (listener != null) && (listener.onError(mobitvjni.this, what, extra));
    }
    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
      OnBufferingUpdateListener bufferingListener = bufferingUpdateListener;
      if (bufferingListener != null) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
          bufferingListener.onBufferingUpdate(mobitvjni.this, 0);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
          bufferingListener.onBufferingUpdate(mobitvjni.this, 100);
        }
      }
      OnInfoListener listener = infoListener;
      return (listener != null) && (listener.onInfo(mobitvjni.this, what, extra));
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
      prepared = true;
      OnPreparedListener listener = preparedListener;
      if (listener != null) {
        listener.onPrepared(mobitvjni.this);
      }
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
      OnSeekCompleteListener listener = seekCompleteListener;
      if (listener != null) {
        listener.onSeekComplete(mobitvjni.this);
      }
    }
    
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
      OnVideoSizeChangedListener listener = videoSizeChangedListener;
      if (listener != null) {
        listener.onVideoSizeChanged(mobitvjni.this, width, height);
      }
    }
  }
  
  // Player control, handed on to MediaPlayer. The player is never released: one instance serves
  // every playback of its MobiMKPlayerSource.
  
  /**
   * The engine takes a new source after stop without a reset; MediaPlayer needs one, so it is done
   * here. An IOException is passed on unchecked.
   */
  public void setDataSource(String path)
  {
    this.prepared = false;
    this.mp.reset();
    try
    {
      this.mp.setDataSource(path);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public void setAudioStreamType(int streamType)
  {
    this.mp.setAudioStreamType(streamType);
  }
  
  public void setDisplay(SurfaceHolder holder)
  {
    this.mp.setDisplay(holder);
  }
  
  public void setScreenOnWhilePlaying(boolean screenOn)
  {
    this.mp.setScreenOnWhilePlaying(screenOn);
  }
  
  public void prepareAsync()
  {
    this.mp.prepareAsync();
  }
  
  public void start()
  {
    if (this.prepared) {
      this.mp.start();
    }
  }
  
  public void pause()
  {
    if (this.prepared) {
      this.mp.pause();
    }
  }
  
  public void stop()
  {
    if (this.prepared)
    {
      this.prepared = false;
      this.mp.stop();
    }
  }
  
  public void reset()
  {
    this.prepared = false;
    this.mp.reset();
  }
  
  public void seekTo(int msec)
  {
    if (this.prepared) {
      this.mp.seekTo(msec);
    }
  }
  
  public int getDuration()
  {
    return this.prepared ? this.mp.getDuration() : -1;
  }
  
  public int getCurrentPosition()
  {
    return this.prepared ? this.mp.getCurrentPosition() : 0;
  }
  
  public void setVolume(float leftVolume, float rightVolume)
  {
    this.mp.setVolume(leftVolume, rightVolume);
  }
  
  @Override
  public int getVideoWidth()
  {
    return this.mp.getVideoWidth();
  }
  
  @Override
  public int getVideoHeight()
  {
    return this.mp.getVideoHeight();
  }
  
  @Override
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
  {
    this.bufferingUpdateListener = listener;
  }
  
  @Override
  public void setOnCompletionListener(OnCompletionListener listener)
  {
    this.completionListener = listener;
  }
  
  @Override
  public void setOnErrorListener(OnErrorListener listener)
  {
    this.errorListener = listener;
  }
  
  @Override
  public void setOnInfoListener(OnInfoListener listener)
  {
    this.infoListener = listener;
  }
  
  @Override
  public void setOnPreparedListener(OnPreparedListener listener)
  {
    this.preparedListener = listener;
  }
  
  @Override
  public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
  {
    this.seekCompleteListener = listener;
  }
  
  @Override
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
  {
    this.videoSizeChangedListener = listener;
  }
  
  // DRM: there is no MobiDRM engine here, so the key and the licence are always refused.
  
  @Override
  public long mkplayer_MobiDrmSetPrivateKey(byte[] paramArrayOfByte)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_MobiDrmSetLicense(byte[] paramArrayOfByte, long paramLong)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_MobiDrmSetDeviceIDs(String paramString1, String paramString2)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_MobiDrmSetUserID(String paramString)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_MobiDrmGetContentInfo(byte[] paramArrayOfByte, Object paramObject)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_MobiDrmGetLicenseInfo(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, long paramLong, Object paramObject)
  {
    return MK_E_NSUP;
  }
  
  /**
   * Returns a boolean, so there is no code to refuse with; without the engine nothing can tell
   * MobiDRM content apart, and the question is refused by throwing.
   */
  @Override
  public boolean mkplayer_MobiDrmContentIsEncrypted(byte[] paramArrayOfByte)
  {
    throw new UnsupportedOperationException("mkplayer_MobiDrmContentIsEncrypted");
  }
  
  // Engine settings that MediaPlayer has no counterpart for.
  
  @Override
  public long mk_player_HTTP_SetUseBA(int bUseBA)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_Media_SetBufferLimits(int IFrames_low, int IFrames_high, int IFrames_Cnt)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_Net_SetTimeout(int nTimeoutMs)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_HTTP_SetUseKeepAlive(boolean bUseKeepAlive)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_HTTP_SetProxy(String hostname, short port)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_HTTP_SetUserAgentVals(String name, String vers, String pform, String extra)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_HTTP_SetBALimits(int minBW, int maxBW)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_SetOptions(String options_string)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_SetOptionsF(String fname)
  {
    return MK_E_NSUP;
  }
  
  @Override
  public long mkplayer_SetOption(String option, String oval)
  {
    return MK_E_NSUP;
  }
}
