/*
 * Drives one DRM-protected stream through a native media player by keeping two PlaybackState
 * snapshots: currentState for what the player is doing, and targetState for what callers want.
 * Public calls, surface callbacks, call-state changes and player callbacks adjust targetState
 * under the object's lock and then call applyTransition, which takes one step to bring
 * currentState closer. Outcome notifications such as started, stopped, preempted, resumable and
 * error are mostly sent after the lock is released, while status messages may be sent under it.
 * Work that must touch views is posted to the UI thread through small Runnables.
 */
package com.symerex.lib.mobidrm;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.symerex.client.sys.net.NetTransport;
import com.symerex.vome.MKPlayerInterface;
import com.symerex.vome.SymerexInterface;
import com.symerex.vome.VisualonInterface;
import com.symerex.vome.mobitvjni;

import java.nio.ByteBuffer;

import unnamed.Cursor2;
import unnamed.DeviceUtils;
import unnamed.EntryRecord;
import unnamed.StateListener;

@SuppressWarnings("deprecation")
final class PlaybackImpl
  implements Cursor2, SurfaceHolder.Callback, VisualonInterface.OnBufferingUpdateListener, VisualonInterface.OnCompletionListener, VisualonInterface.OnErrorListener, VisualonInterface.OnInfoListener, VisualonInterface.OnPreparedListener, VisualonInterface.OnSeekCompleteListener, VisualonInterface.OnVideoSizeChangedListener
{
  final MobiMKPlayerSource session;
  StateListener callback;
  private ConnectivityManager connectivityManager;
  /**
   * Both this and privateKeyBuffer are null exactly when the content record has no data, so the
   * single null check in applyTransition covers both.
   */
  private ByteBuffer licenseBuffer;
  private ByteBuffer privateKeyBuffer;
  View surfaceView;
  private int volume;
  /**
   * Set when a surface loss or a call pauses wanted playback. resumeAfterSurface clears it once a
   * source and surface are back and no call is active, and resumable is then reported. While it is
   * set, position() returns the saved target position.
   */
  private boolean resumePending;
  /**
   * Set only by close; once it is true, most entry points return without acting.
   */
  private boolean released;
  PlaybackState currentState;
  PlaybackState targetState;
  mobitvjni mediaPlayer;
  /**
   * Rows of name and value; each row needs at least two entries, which are passed to
   * mkplayer_SetOption after the buffer limits.
   */
  private String[][] options;
  private boolean useProxy;
  private String proxyHost;
  private int proxyPort;
  /**
   * -1 means unknown. duration() fills it in once the player is ready. A cached 0 makes
   * onCompletion report a timeout error instead of end of media.
   */
  private int cachedDuration;
  /**
   * Seconds value passed with the license. When it is 0, the current time in whole seconds is used
   * instead.
   */
  private long licenseTime;
  /**
   * Time of the first buffering update in the current run; 0 means no run is open. It is reset
   * when buffering reaches 100 percent.
   */
  private long bufferStartTime;
  /**
   * Throttles buffering reports to at most one per second.
   */
  private long lastBufferReportTime;
  /**
   * HDMI state found at construction, put back by shutdownPlayer and surfaceDestroyed.
   */
  private boolean savedHdmiEnabled;
  private boolean tvout;
  
  public PlaybackImpl(MobiMKPlayerSource source, String url, StateListener listener, EntryRecord paramContentRecord, byte[] paramArrayOfByte, mobitvjni mobimkplayer)
  {
    this.session = source;
    this.volume = 100;
    this.bufferStartTime = 0L;
    this.licenseTime = 0L;
    this.connectivityManager = ((ConnectivityManager)this.session.activity.getSystemService("connectivity"));
    this.cachedDuration = -1;
    // Sends the stock music service its pause command broadcast before this playback takes over.
    Intent pauseAudio = new Intent("com.android.music.musicservicecommand");
    pauseAudio.putExtra("command", "pause");
    source.activity.sendBroadcast(pauseAudio);
    // The HDMI state is saved before it is switched to the content's tvout value, so it can be
    // restored later.
    this.savedHdmiEnabled = DeviceUtils.isHdmiEnabled(source.activity);
    boolean tvout = paramContentRecord.tvout;
    this.tvout = tvout;
    DeviceUtils.setHdmiEnabled(tvout, source.activity);
    long startTime = System.currentTimeMillis();
    this.volume = 100;
    this.callback = listener;
    this.surfaceView = null;
    this.resumePending = false;
    this.released = false;
    this.currentState = new PlaybackState(source, null, null, 0, 0, false, false, false, false, 0);
    // The wanted state already has the url and ready set, but no surface and playing off. The
    // source is loaded by the first applyTransition that sees a surface, and nothing plays until
    // start.
    this.targetState = new PlaybackState(source, url, null, 0, 0, false, true, false, false, 0);
    this.mediaPlayer = mobimkplayer;
    // limit is a length, not an end index: offset 4 and limit 10 copy bytes 4 through 13.
    this.licenseBuffer = paramContentRecord.data != null ? ByteBuffer.wrap(java.util.Arrays.copyOfRange(paramContentRecord.data, paramContentRecord.offset, paramContentRecord.offset + paramContentRecord.limit)) : null;
    this.privateKeyBuffer = paramContentRecord.data != null ? ByteBuffer.wrap(paramArrayOfByte) : null;
    this.options = paramContentRecord.headers;
    // proxyMode 1 selects the proxy, with host from proxyHost and port from proxyPort. Otherwise
    // the port 80 is never used.
    this.useProxy = paramContentRecord.proxyMode == 1;
    this.proxyHost = paramContentRecord.proxyMode == 1 ? paramContentRecord.proxyHost : "";
    this.proxyPort = paramContentRecord.proxyMode == 1 ? paramContentRecord.proxyPort : 80;
    this.licenseTime = paramContentRecord.timestamp;
    this.lastBufferReportTime = 0L;
    try
    {
      // The player reports every event back to this object; shutdownPlayer clears these same seven
      // listeners.
      this.mediaPlayer.setOnInfoListener(this);
      this.mediaPlayer.setOnVideoSizeChangedListener(this);
      this.mediaPlayer.setOnPreparedListener(this);
      this.mediaPlayer.setOnBufferingUpdateListener(this);
      this.mediaPlayer.setOnCompletionListener(this);
      this.mediaPlayer.setOnSeekCompleteListener(this);
      this.mediaPlayer.setOnErrorListener(this);
      Uri.parse(url).getHost();
      NetTransport.isInterfaceAvailable(source.activity, 2000, paramContentRecord);
      applyTransition();
      // The view must be built on the UI thread, and its surface callbacks later supply the
      // surface that lets the source load.
      source.activity.runOnUiThread(new SurfaceViewCreator(this, source));
    }
    catch (Exception e)
    {
      // A setup failure goes straight to the listener's error, without clearing states or shutting
      // the player down.
      listener.error(this, e.toString());
    }
    long endTime = System.currentTimeMillis();
    new StringBuilder().append("(MKPlaybackImpl)Time:").append(endTime - startTime).toString();
  }
  
  /**
   * Shared by the three SurfaceHolder callbacks. It records the new holder, which is null on
   * destroy, as wanted and pauses wanted video playback on surface loss. It then takes one
   * transition step and checks whether a paused playback may resume.
   */
  private void handleSurfaceChange(SurfaceHolder holder, int width, int height)
  {
    new StringBuilder("(handleSurfaceChange) Called, ").append(holder).append(", ").append(width).append(", ").append(height).toString();
    try
    {
      boolean suspended;
      boolean resumed;
      synchronized (this)
      {
        if (this.released) {
          return;
        }
        this.targetState = this.targetState.withSurface(holder);
        // Created and destroyed pass 0x0, so only surfaceChanged stores a size, and it goes into
        // currentState. If the player later wants a different size, applyTransition resizes the
        // surface through FixedSizeUpdater.
        if ((width > 0) && (height > 0)) {
          this.currentState = this.currentState.withVideoSize(width, height);
        }
        // Audio-only streams keep playing when the surface goes. For video, pauseForSurfaceLoss
        // saves the position and sets resumePending.
        suspended = (holder == null) && (!this.targetState.audioOnly) ? pauseForSurfaceLoss() : false;
        applyTransition();
        resumed = resumeAfterSurface();
        // Wakes any thread waiting on this object for a state change.
        notifyAll();
      }
      // The listener is called after the lock is released. preempted reports the pause and
      // resumable reports that a resume is due.
      if (suspended) {
        this.callback.preempted(this);
      } else if (resumed) {
        this.callback.resumable(this);
      }
    }
    catch (Exception e)
    {
      this.session.log.logError("surfacechange", e);
      // The failure is logged and then reported, which clears the source and shuts the player
      // down.
      handleError(e);
    }
  }
  
  /**
   * A MobiDrmException keeps its own code. Anything else gets "-1", which reportError sends to
   * error(player, message).
   */
  private void handleError(Exception e)
  {
    if ((e instanceof MobiDrmException))
    {
      reportError(e.toString(), ((MobiDrmException)e).getCode());
      return;
    }
    reportError(e.toString(), "-1");
  }
  
  /**
   * Stops and resets the player only when a source url was loaded, but always detaches all
   * listeners, restores the saved HDMI state and posts SurfaceDetacher. Callers read the url under
   * the lock and call this method outside it.
   */
  private void shutdownPlayer(String url)
  {
    if (url != null) {
      try
      {
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
      }
      catch (Throwable t)
      {
        // A failing stop or reset is only logged, so listener removal and the rest of the cleanup
        // still run.
        this.session.log.logError("shutdownPlayer", t);
      }
    }
    this.mediaPlayer.setOnInfoListener(null);
    this.mediaPlayer.setOnVideoSizeChangedListener(null);
    this.mediaPlayer.setOnPreparedListener(null);
    this.mediaPlayer.setOnBufferingUpdateListener(null);
    this.mediaPlayer.setOnCompletionListener(null);
    this.mediaPlayer.setOnSeekCompleteListener(null);
    this.mediaPlayer.setOnErrorListener(null);
    DeviceUtils.setHdmiEnabled(this.savedHdmiEnabled, this.session.activity);
    this.session.activity.runOnUiThread(new SurfaceDetacher(this));
  }
  
  /**
   * Does nothing once the playback is closed. The url is read before both states are cleared, so
   * the shutdown and the error message still know what was loaded; clearing the target also stops
   * applyTransition from loading it again.
   */
  private void reportError(String message, String code)
  {
    String url;
    synchronized (this)
    {
      if (this.released) {
        return;
      }
      url = this.currentState.url;
      this.targetState = this.targetState.clearSource();
      this.currentState = this.currentState.clearSource();
      notifyAll();
    }
    shutdownPlayer(url);
    try
    {
      if ("-1".equals(code)) {
        this.callback.error(this, message + "; url=" + url);
      } else {
        this.callback.error(this, message + "; url=" + url, code);
      }
    }
    catch (Throwable t)
    {
      // A listener that throws is only logged.
      this.session.log.logError("onError", t);
    }
  }
  
  // Brings the player in line with targetState, one step per call.
  private synchronized void applyTransition()
    throws MobiDrmException
  {
    long startTime = System.currentTimeMillis();
    // Surface step, checked on every call. A playing video source is stopped and cleared before
    // the display is switched, which makes the url step below load it again in this same call.
    if (this.currentState.surface != this.targetState.surface)
    {
      if ((this.currentState.url != null) && (!this.targetState.audioOnly) && (this.currentState.playing))
      {
        this.mediaPlayer.stop();
        this.currentState = this.currentState.clearSource();
      }
      SurfaceHolder holder = this.targetState.surface;
      if (holder != null)
      {
        long displayStart = System.currentTimeMillis();
        this.callback.status(this, "setDisplay");
        this.mediaPlayer.setDisplay(holder);
        this.currentState = this.currentState.withSurface(holder);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        long displayEnd = System.currentTimeMillis();
        new StringBuilder().append("(transition)setDisplay+setSurface():").append(displayEnd - displayStart).toString();
      }
      else
      {
        this.currentState = this.currentState.withSurface(holder);
      }
    }
    // Source step, comparing urls by reference. A loaded source is cleared and stopped. The new
    // one loads only when the target is ready and has a surface or is audio-only; otherwise
    // currentState.url stays null and a later call tries again.
    if (this.currentState.url != this.targetState.url)
    {
      if (this.currentState.url != null)
      {
        this.currentState = this.currentState.clearSource();
        this.mediaPlayer.stop();
      }
      if ((this.targetState.ready) && ((this.targetState.surface != null) || (this.targetState.audioOnly)))
      {
        String url = this.targetState.url;
        this.callback.status(this, url);
        // Key and license are installed before every setDataSource. A nonzero native result ends
        // the step with a MobiDrmException, which most callers pass to handleError.
        if (this.licenseBuffer != null)
        {
          long l1;
          if (this.licenseTime == 0L) {
            // Current time in whole seconds, cast through int, used when the record has no
            // timestamp.
            l1 = (int)(System.currentTimeMillis() / 1000L);
          } else {
            l1 = this.licenseTime;
          }
          long privErr = this.mediaPlayer.mkplayer_MobiDrmSetPrivateKey(this.privateKeyBuffer.array());
          if (privErr != 0L) {
            throw new MobiDrmException(privErr);
          }
          long licErr = this.mediaPlayer.mkplayer_MobiDrmSetLicense(this.licenseBuffer.array(), l1);
          if (licErr != 0L) {
            throw new MobiDrmException(licErr);
          }
          new StringBuilder("privErr = ").append(Long.toHexString(privErr)).append(", licErr = ").append(Long.toHexString(licErr)).append(", now = ").append(l1).toString();
        }
        // Live streams get a smaller maximum buffer
        int maxBuffer = (url != null) && (!url.contains("live")) ? 42000 : 12000;
        new StringBuilder("proxy = ").append(this.proxyHost).append(":").append(this.proxyPort).toString();
        if (this.useProxy) {
          this.mediaPlayer.mkplayer_HTTP_SetProxy(this.proxyHost, (short)this.proxyPort);
        }
        // Example: a url containing "live" gets Max 12000, any other non-null url gets 42000, and
        // a null url also gets 12000.
        this.mediaPlayer.mkplayer_SetOption("MK_Player_Media_SetBufferLimits", "{\"Min\":3000,\"Low\":8000,\"Max\":" + maxBuffer + "}");
        if (this.options != null) {
          for (int j = 0; j < this.options.length; j++) {
            this.mediaPlayer.mkplayer_SetOption(this.options[j][0], this.options[j][1]);
          }
        }
        // The active network type is passed to the player before the source is set; with no active
        // network this is skipped.
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
          setActiveNetwork(networkInfo.getType());
        }
        this.mediaPlayer.setDataSource(url);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // During a call the data source is set but prepareAsync is skipped, and currentState.url
        // stays null. The transition run when the call ends therefore sets the source again and
        // prepares it.
        if (!this.session.inCall)
        {
          this.mediaPlayer.prepareAsync();
          PlaybackState state = this.currentState;
          // Records the url as loaded with audioOnly false and the other fields kept; ready is set
          // true later by onPrepared.
          this.currentState = new PlaybackState(state.session, url, state.surface, state.videoWidth, state.videoHeight, false, state.ready, state.playing, state.seeking, state.position);
          long endTime = System.currentTimeMillis();
          new StringBuilder("(transition):prepareAsync():Ended, Time:").append(endTime - startTime).toString();
        }
      }
      long endTime = System.currentTimeMillis();
      new StringBuilder("(transition):Ended, Time:").append(endTime - startTime).toString();
    }
    else if ((this.currentState.ready) && (this.currentState.surface != null) && (this.targetState.videoWidth > 0) && (this.targetState.videoHeight > 0) && ((this.currentState.videoWidth != this.targetState.videoWidth) || (this.currentState.videoHeight != this.targetState.videoHeight)))
    {
      this.session.activity.runOnUiThread(new FixedSizeUpdater(this));
      long endTime = System.currentTimeMillis();
      new StringBuilder("(transition):Ended, Time:").append(endTime - startTime).toString();
    }
    else
    {
      // Play step. A start at a position other than the current one is handed to SeekStarter on
      // the UI thread, and a plain start is refused during a call.
      if ((this.currentState.ready) && (this.targetState.playing != this.currentState.playing))
      {
        if (this.targetState.playing)
        {
          if (this.targetState.position != this.currentState.position)
          {
            this.session.activity.runOnUiThread(new SeekStarter(this, this.targetState.position));
          }
          else if (!this.session.inCall)
          {
            applyVolume();
            this.callback.status(this, "starting");
            this.mediaPlayer.start();
            this.currentState = this.currentState.withPlaying(true);
          }
          else
          {
            this.callback.status(this, "call in progress - won't start");
          }
        }
        else if (this.mediaPlayer.getDuration() > 0)
        {
          this.callback.status(this, "pausing");
          this.mediaPlayer.pause();
          this.currentState = this.currentState.withPlaying(false);
          // The paused position is saved in both states, so a plain start finds the positions
          // equal and resumes without a seek.
          this.targetState = this.targetState.withPosition(this.mediaPlayer.getCurrentPosition());
          this.currentState = this.currentState.withPosition(this.targetState.position);
        }
        else
        {
          this.callback.status(this, "stopping");
          this.mediaPlayer.stop();
          this.currentState = this.currentState.clearSource();
        }
      }
      long endTime = System.currentTimeMillis();
      new StringBuilder("(transition):Ended, Time:").append(endTime - startTime).toString();
    }
  }
  
  /**
   * Called on start and on every setVolume. Example: volume 100 gives e^0.693 - 1 = 1.0, 50 gives
   * about 0.414 and 0 gives 0, and the same gain goes to both channels.
   */
  private void applyVolume()
  {
    // Maps the 0..100 volume onto an exponential gain of 0..1
    float gain = (float)(Math.exp(this.volume * 0.0069314718055995D) - 1.0D);
    this.callback.status(this, "setVolume " + gain);
    this.mediaPlayer.setVolume(gain, gain);
  }
  
  /**
   * Also used when a call begins. It acts only when a source with a surface is loaded and playback
   * is wanted. The target is switched to paused, resumePending is set, and a prepared player with
   * a positive duration has its position saved as the target. The return value tells the caller to
   * report preempted.
   */
  private boolean pauseForSurfaceLoss()
  {
    if ((this.currentState.url != null) && (this.currentState.surface != null) && (this.targetState.playing))
    {
      this.targetState = this.targetState.withPlaying(false);
      this.resumePending = true;
      if ((this.currentState.ready) && (this.mediaPlayer.getDuration() > 0)) {
        this.targetState = this.targetState.withPosition(this.mediaPlayer.getCurrentPosition());
      }
      return true;
    }
    return false;
  }
  
  /**
   * Consumes resumePending once a source and surface are present and no call is active. It only
   * reports that a resume is due and does not set the target back to playing.
   */
  private boolean resumeAfterSurface()
  {
    if ((this.currentState.url != null) && (this.currentState.surface != null) && (this.resumePending) && (!this.session.inCall))
    {
      this.resumePending = false;
      return true;
    }
    return false;
  }
  
  @Override
  public final void start()
  {
    try
    {
      if (!this.released)
      {
        boolean prepared;
        synchronized (this)
        {
          // A repeated start while playback is already wanted returns before touching the player.
          if (this.targetState.playing) {
            return;
          }
          // If not yet prepared, started is sent later by onPrepared instead of here.
          this.targetState = this.targetState.withReady(true).withPlaying(true);
          applyTransition();
          prepared = this.currentState.ready;
          notifyAll();
        }
        if (prepared) {
          this.callback.started(this);
        }
      }
    }
    catch (Exception e)
    {
      handleError(e);
    }
  }
  
  @Override
  public final void seek(int position)
  {
    // While playing and not already seeking, the player seeks at once; otherwise the position is
    // only stored as the target. Example: seek(5000) seeks right away, and a seek(9000) made
    // before that completes is stored, so onSeekComplete then seeks to 9000.
    if (!this.released) {
      synchronized (this)
      {
        if ((this.currentState.playing) && (!this.currentState.seeking))
        {
          this.mediaPlayer.seekTo(position);
          this.currentState = this.currentState.toggleSeeking();
        }
        else
        {
          this.targetState = this.targetState.withPosition(position);
        }
      }
    }
  }
  
  /**
   * Entering a call pauses wanted playback the same way as a surface loss. Leaving a call runs a
   * transition, which can load a source whose preparation was skipped, and reports resumable if a
   * pause was pending.
   */
  protected final void onCallActiveChanged(boolean inCall)
  {
    boolean suspended = false;
    boolean resumed;
    synchronized (this)
    {
      if (this.released) {
        return;
      }
      try
      {
        if (inCall) {
          suspended = pauseForSurfaceLoss();
        }
        applyTransition();
        resumed = !inCall ? resumeAfterSurface() : false;
      }
      catch (Exception e)
      {
        handleError(e);
        resumed = false;
      }
    }
    if (suspended) {
      this.callback.preempted(this);
    }
    if (resumed) {
      this.callback.resumable(this);
    }
  }
  
  @Override
  public final void stop()
  {
    // stopped is reported after the step, whether it paused the player or, for a stream with no
    // duration, stopped and cleared it.
    if ((!this.released) && (this.targetState.playing)) {
      try
      {
        synchronized (this)
        {
          this.targetState = this.targetState.withPlaying(false);
          applyTransition();
          notifyAll();
        }
        this.callback.stopped(this);
      }
      catch (Exception e)
      {
        handleError(e);
      }
    }
  }
  
  @Override
  public final synchronized void setVolume(int volume)
  {
    if (!this.released)
    {
      // Expects 0..100, the range applyVolume maps. volume returns this value.
      this.volume = volume;
      applyVolume();
    }
  }
  
  @Override
  public final void close()
  {
    if (!this.released)
    {
      boolean wasPlaying;
      String url;
      synchronized (this)
      {
        // Setting released first makes player callbacks that arrive during teardown return without
        // acting.
        this.released = true;
        wasPlaying = (this.targetState.playing) && (this.currentState.ready);
        url = this.currentState.url;
        this.targetState = this.targetState.clearSource();
        this.currentState = this.currentState.clearSource();
        notifyAll();
      }
      shutdownPlayer(url);
      try
      {
        try
        {
          // stopped is reported only if playback had actually started. closed follows even if
          // stopped throws.
          if (wasPlaying) {
            this.callback.stopped(this);
          }
        }
        finally
        {
          this.callback.closed(this);
        }
      }
      catch (Throwable t)
      {
        this.session.log.logError("media.close", t);
      }
    }
  }
  
  protected final void setActiveNetwork(int type)
  {
    NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(type);
    String name;
    if (type == ConnectivityManager.TYPE_MOBILE)
    {
      switch (networkInfo.getSubtype())
      {
      case TelephonyManager.NETWORK_TYPE_GPRS: 
        name = "GPRS";
        break;
      case TelephonyManager.NETWORK_TYPE_EDGE: 
        name = "EDGE";
        break;
      case TelephonyManager.NETWORK_TYPE_UMTS: 
        name = "UMTS";
        break;
      case TelephonyManager.NETWORK_TYPE_CDMA: 
      case TelephonyManager.NETWORK_TYPE_1xRTT: 
        name = "1XRTT";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_0: 
        name = "EVDO";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_A: 
        name = "DORA";
        break;
      case TelephonyManager.NETWORK_TYPE_HSDPA: 
      case TelephonyManager.NETWORK_TYPE_HSUPA: 
      case TelephonyManager.NETWORK_TYPE_HSPA: 
        name = "HSPA";
        break;
      default: 
        name = "MOBILE";
      }
    }
    else if (type == ConnectivityManager.TYPE_WIFI)
    {
      name = "WIFI";
    }
    else if (type == ConnectivityManager.TYPE_WIMAX)
    {
      name = "WIMAX";
    }
    else
    {
      name = "WIFI";
    }
    synchronized (this)
    {
      if (this.mediaPlayer != null)
      {
        new StringBuilder("Setting new interface - MK_Player_Net_SetActiveIFs = {\"").append(name).append("\": 0.0.0.0}").toString();
        this.mediaPlayer.mkplayer_SetOption("MK_Player_Net_SetActiveIFs", "{\"" + name + "\": \"0.0.0.0\"}");
      }
    }
  }
  
  @Override
  public final int position()
  {
    long startTime = System.currentTimeMillis();
    int position;
    if ((!this.released) && (this.currentState.ready)) {
      // While a resume is pending, returns the position saved at the pause instead of asking the
      // player. It returns 0 before preparation and after close.
      position = this.resumePending ? this.targetState.position : this.mediaPlayer.getCurrentPosition();
    } else {
      position = 0;
    }
    long endTime = System.currentTimeMillis();
    new StringBuilder("(getMediaTime):Ended, Time:").append(endTime - startTime).toString();
    return position;
  }
  
  @Override
  public final int volume()
  {
    return this.volume;
  }
  
  @Override
  public final int duration()
  {
    long startTime = System.currentTimeMillis();
    // Calls made before preparation keep -1 and try again later. The first value read from a ready
    // player, including 0, is kept for all later calls.
    if ((!this.released) && (this.cachedDuration == -1)) {
      synchronized (this)
      {
        this.cachedDuration = this.currentState.ready ? this.mediaPlayer.getDuration() : -1;
      }
    }
    long endTime = System.currentTimeMillis();
    new StringBuilder("(getDuration):Ended, Time:").append(endTime - startTime).toString();
    return this.cachedDuration;
  }
  
  @Override
  public final void onBufferingUpdate(MKPlayerInterface mp, int percent)
  {
    if (!this.released)
    {
      long now = System.currentTimeMillis();
      long sinceReport = now - this.lastBufferReportTime;
      new StringBuilder("(onBufferingUpdate):").append(percent).toString();
      // Example: the first update reports 0 ms at once, because the last report time starts at 0.
      // An update 400 ms later is skipped, and one at 1200 ms reports 1200.
      if (this.bufferStartTime == 0L) {
        this.bufferStartTime = now;
      }
      if (sinceReport >= 1000L)
      {
        this.lastBufferReportTime = now;
        this.callback.buffering(this, (int)(now - this.bufferStartTime));
      }
      if (percent == 100)
      {
        this.bufferStartTime = 0L;
        this.callback.playing(this);
      }
    }
  }
  
  @Override
  public final void onCompletion(MKPlayerInterface mp)
  {
    // cachedDuration is 0 only when duration() read 0 from a ready player.
    if (this.cachedDuration == 0) {
      handleError(new MobiDrmException(SymerexInterface.MK_E_TMOUT));
    } else if (!this.released) {
      this.callback.endOfMedia(this);
    }
  }
  
  @Override
  public final boolean onError(MKPlayerInterface mp, int what, int extra)
  {
    if (!this.released) {
      try
      {
        handleError(new MobiDrmException(extra));
      }
      catch (Throwable t) {}
    }
    return true;
  }
  
  @Override
  public final boolean onInfo(MKPlayerInterface mp, int what, int extra)
  {
    String detail = "";
    // For this info kind the extra is shown in hex, so -1 shows as "0xffffffff".
    if (what == 57005) {
      detail = "0x" + Integer.toHexString(0xFFFFFFFF & extra);
    }
    new StringBuilder("(onInfo):Called,  ").append(what).append(", ").append(detail).toString();
    if (!this.released) {
      // An extra equal to the timeout code is escalated through onError; any other value becomes a
      // status message.
      if (extra == SymerexInterface.MK_E_TMOUT) {
        onError(mp, what, extra);
      } else {
        this.callback.status(this, "onInfo: " + what + ", " + detail);
      }
    }
    return true;
  }
  
  @Override
  public final void onPrepared(MKPlayerInterface mp)
  {
    if (!this.released)
    {
      this.callback.status(this, "onPrepared");
      try
      {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        boolean started;
        synchronized (this)
        {
          // Kept so a first preparation can be told apart from a repeat.
          PlaybackState previous = this.currentState;
          this.currentState = this.currentState.withReady(true);
          if ((width != 0) && (height != 0))
          {
            // The nested call takes this same lock again, which Java allows, and stores the size
            // as the target.
            onVideoSizeChanged(mp, width, height);
          }
          else
          {
            PlaybackState target = this.targetState;
            // A 0 size marks the target as audio-only, so losing the surface will not pause
            // playback.
            this.targetState = new PlaybackState(target.session, target.url, target.surface, 0, 0, true, target.ready, target.playing, target.seeking, target.position);
          }
          applyTransition();
          // started is sent only on the first move to prepared while playback is wanted.
          started = (this.targetState.playing) && (!previous.ready) && (this.currentState.ready);
          notifyAll();
        }
        if (started) {
          this.callback.started(this);
        }
      }
      catch (Exception e)
      {
        // Failures here are only logged, not reported as errors.
        this.session.log.logError("onPrepared", e);
      }
    }
  }
  
  @Override
  public final void onSeekComplete(MKPlayerInterface mp)
  {
    try
    {
      if (!this.released)
      {
        this.callback.status(this, "onSeekComplete");
        synchronized (this)
        {
          // The seek completes when the positions match. Otherwise another seek chases the newer
          // target and seeking stays set.
          if ((this.currentState.playing) && (this.currentState.seeking))
          {
            if (this.targetState.position == this.currentState.position)
            {
              this.currentState = this.currentState.toggleSeeking();
            }
            else
            {
              this.mediaPlayer.seekTo(this.targetState.position);
              this.currentState = this.currentState.withPosition(this.targetState.position);
            }
          }
          // The step that follows may start or pause the player.
          applyTransition();
        }
      }
    }
    catch (Exception e)
    {
      this.session.log.logError("onSeekComplete", e);
      handleError(e);
    }
  }
  
  @Override
  public final void onVideoSizeChanged(MKPlayerInterface mp, int width, int height)
  {
    if (!this.released)
    {
      this.callback.status(this, "onVideoSizeChanged " + width + "x" + height);
      try
      {
        synchronized (this)
        {
          if ((width > 0) && (height > 0))
          {
            // An unchanged size returns before any transition or listener call.
            if ((width == this.targetState.videoWidth) && (height == this.targetState.videoHeight)) {
              return;
            }
            this.targetState = this.targetState.withVideoSize(width, height);
          }
          applyTransition();
          notifyAll();
        }
        if ((width > 0) && (height > 0)) {
          this.callback.size(this, width, height);
        } else {
          // For a zero or negative size, playback no longer keeps the screen on.
          this.mediaPlayer.setScreenOnWhilePlaying(false);
        }
      }
      catch (Exception e)
      {
        this.session.log.logError("onVideoSizeChanged", e);
      }
    }
  }
  
  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    try
    {
      handleSurfaceChange(holder, width, height);
      // Each surface change reapplies the HDMI setting derived from the content.
      DeviceUtils.setHdmiEnabled(this.tvout, this.session.activity);
      return;
    }
    catch (Throwable ignored) {}
  }
  
  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    try
    {
      // 0x0 leaves the stored size unchanged.
      handleSurfaceChange(holder, 0, 0);
      return;
    }
    catch (Throwable ignored) {}
  }
  
  @Override
  public final void surfaceDestroyed(SurfaceHolder holder)
  {
    try
    {
      // A null holder drops the surface from the target and pauses wanted video playback, and the
      // HDMI state saved at construction is restored.
      handleSurfaceChange(null, 0, 0);
      DeviceUtils.setHdmiEnabled(this.savedHdmiEnabled, this.session.activity);
      return;
    }
    catch (Throwable ignored) {}
  }
  
  @Override
  public final String toString()
  {
    return "MKPlayer.Playback." + hashCode();
  }
}
