/*
 * Drives one Android MediaPlayer for one URL and keeps it in step with two PlaybackState
 * snapshots: pending is what callers and callbacks want, current is what the player has been told.
 * start, stop, seek, the surface callbacks, the player callbacks and updatePlayback all change
 * pending under the object lock and then call syncPlayer. syncPlayer applies a surface change and
 * at most one further step, and relies on later player callbacks to call it again for the next
 * step. Lifecycle notices such as started, stopped, preempted and resumable go out after the lock
 * is released. A thread started by the constructor watches the position for stalls, and close
 * releases the player, restores HDMI and removes the surface view.
 */
package unnamed;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import com.symerex.client.sys.net.NetTransport;

import java.io.IOException;

final
class MediaPlayback
implements Target, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, Runnable {

    /**
     * Created in the constructor and released only by close; all state changes go through
     * syncPlayer.
     */
    private MediaPlayer player;
    View surfaceView;
    final CallStateMonitor host;
    final StateListener listener;


    /**
     * pending is the wanted state; current is the state already applied to player. Both are
     * replaced, never changed, and only under this object's lock.
     */
    PlaybackState pending;
    PlaybackState current;
    /**
     * Range 0 to 100, turned into a gain by applyVolume.
     */
    private int volume ;
    /**
     * Once set by close, applySurface, reportFailure, updatePlayback and setVolume do nothing, and
     * the monitor thread exits.
     */
    private boolean closed;
    /**
     * Set when losing the surface paused playback, and cleared by shouldResume. While it is set,
     * position returns the saved pending position.
     */
    private boolean resumePending;
    /**
     * savedHdmiEnabled keeps the HDMI setting found before playback and is restored on suspend and
     * close; tvout is the setting this entry wants while playing.
     */
    private boolean savedHdmiEnabled;
    private boolean tvout;

    public
    MediaPlayback(CallStateMonitor host, String url, StateListener listener, EntryRecord entry)   {
        this.host = host;
        this.volume=  100;
        // Broadcasts the music service pause command so other audio stops before this source
        // plays.
        Intent pauseAudio = new Intent("com.android.music.musicservicecommand");
        pauseAudio.putExtra("command", "pause");
        host.activity.sendBroadcast(pauseAudio);
        // The HDMI setting is saved before entry.tvout overrides it.
        savedHdmiEnabled = DeviceUtils.isHdmiEnabled(host.activity);
        tvout = entry.tvout;
        DeviceUtils.setHdmiEnabled(entry.tvout, host.activity);
        this.listener = listener;
        this.player = new MediaPlayer();
        // current starts empty; pending asks for url with prepared set but playing not. The first
        // syncPlayer therefore loads nothing until a surface arrives, because there is no holder
        // and the source is not yet known to be audio-only.
        this.current = new PlaybackState(host, null, null, 0, 0, false, false, false, 0);
        this.pending = new PlaybackState(host, url, null, 0, 0, false, true, false, 0);

            try {
                this.player.setOnVideoSizeChangedListener(this);
                this.player.setOnPreparedListener(this);
                this.player.setOnBufferingUpdateListener(this);
                this.player.setOnCompletionListener(this);
                this.player.setOnSeekCompleteListener(this);
                this.player.setOnErrorListener(this);

                Uri.parse(url).getHost();
                NetTransport.isInterfaceAvailable(host.activity, 2000, entry);
                this.syncPlayer();

                // The SurfaceView must be built on the UI thread; its callbacks then feed
                // applySurface. The thread started next is the stall monitor in run.
                host.activity.runOnUiThread(new SurfaceSetupTask(this, host));
                (new Thread(this)).start();
            } catch (Exception e) {
                // Any setup failure is reported to the listener with the exception text.
                listener.error(this, e.toString());
            }
        }





    /**
     * All surface callbacks end here. Losing the surface pauses playback and marks it for resume,
     * unless the source is audio-only (audioOnly). A width or height of 0 leaves the recorded
     * size unchanged.
     */
    private void applySurface(SurfaceHolder holder, int width, int height) {
        try {
            boolean suspended = false;
            boolean resumed = false;
            synchronized (this) {
                if (!this.closed) {
                    // The new holder goes into pending; syncPlayer moves it to current.
                    this.pending = this.pending.withHolder(holder);
                    if (width > 0 && height > 0) {
                        // The surface size goes into current while pending holds the video size,
                        // so syncPlayer sees the mismatch and posts FixedSizeUpdater.
                        this.current = this.current.withSize(width, height);
                    }

                    if (holder == null && !this.pending.audioOnly) {
                        suspended = this.suspendForSurface();
                    }

                    this.syncPlayer();
                    // Checked after syncPlayer, so current.holder and current.url already reflect
                    // the new surface.
                    resumed = this.shouldResume();
                    this.notifyAll();
                }
            }
            // Listener calls are made outside the lock.
            if (suspended) {
                this.listener.preempted(this);
            } else if (resumed) {
                this.listener.resumable(this);
            }

        } catch (Exception e) {
            this.host.log.logError("surfacechange", e);
            this.reportFailure(e.toString());
        }
    }

    /**
     * Drops the source from both snapshots, so syncPlayer stops trying to load it, and reports the
     * URL taken before clearing. Does nothing once closed.
     */
    private void reportFailure(String message) {
        String url;
        synchronized(this) {
            if (!this.closed) {
                url = this.current.url;
                this.current = this.current.clearSource();
                this.pending = this.pending.clearSource();
                this.notifyAll();
            } else {
                return;
            }
        }

        this.listener.error(this, message + "; url=" + url);
    }
     /**
      * Steps are tried in this order: surface, source, surface size, then play or pause. Example:
      * with a surface and nothing loaded, the source step sets the data source and calls
      * prepareAsync; onPrepared later marks current prepared and calls this again, which reaches
      * the start step.
      */
     private synchronized void syncPlayer() throws IOException {
        if(this.current.holder != this.pending.holder) {
            // A new surface while a video source is loaded resets the player and clears current,
            // so the source step below reloads it onto the new surface in this same call. An
            // audio-only source keeps playing.
            if(this.current.url != null  && !pending.audioOnly) {
                player.reset();
                this.current = this.current.clearSource();
            }

            SurfaceHolder holder = this.pending.holder;
            if(holder != null) {
                this.listener.status(this, "setDisplay");
                this.player.setDisplay(holder);
                this.current = this.current.withHolder(holder);
                this.player.setScreenOnWhilePlaying(true);
            }
        }

        // Compared by reference: current.url is only ever set from pending.url or to null, so
        // identical references mean the same request.
        if(this.current.url != this.pending.url) {
            this.current = this.current.clearSource();
            this.player.reset();
            // Nothing loads until pending.prepared is set, which the constructor and start do, and
            // a surface exists or the source is audio-only.
            if(this.pending.prepared && (this.pending.holder != null || this.pending.audioOnly)) {
                String url = this.pending.url;
                this.listener.status(this, url);
                this.player.setDataSource(url);
                this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // During a call the data source is set but not prepared, and current.url stays
                // null, so the next syncPlayer resets the player and tries again.
                if(!this.host.inCall) {
                    this.player.prepareAsync();
                    this.current = this.current.withUrl(url);
                } else {
                    this.listener.status(this, "call in progress - won\'t prepare");
                }
            }
        } else if(this.current.prepared && this.current.holder != null && this.pending.width > 0 && this.pending.height > 0 && (this.current.width != this.pending.width || this.current.height != this.pending.height)) {
            this.host.activity.runOnUiThread(new FixedSizeUpdater(this));
        } else if(this.current.prepared && this.pending.playing != this.current.playing) {
            if(this.pending.playing) {
                // A pending seek is done before starting. onSeekComplete calls syncPlayer again,
                // which now finds equal positions and starts.
                if(this.pending.seekPosition != this.current.seekPosition) {
                    int seekPosition = this.pending.seekPosition;
                    this.listener.status(this, "seekTo " + seekPosition);
                    this.player.seekTo(seekPosition);
                    this.current = this.current.withPosition(seekPosition);
                } else if(!this.host.inCall) {
                    // The volume is applied right before each start.
                    this.applyVolume();
                    this.listener.status(this, "starting");
                    this.player.start();
                    this.current = this.current.withPlaying(true);
                } else {
                    this.listener.status(this, "call in progress - won\'t start");
                }
            } else if(this.player.getDuration() > 0) {
                this.listener.status(this, "pausing");
                this.player.pause();
                int position = this.player.getCurrentPosition();
                this.current = this.current.withPlaying(false);
                this.pending = this.pending.withPosition(position);
                this.current = this.current.withPosition(position);
            } else {
                this.listener.status(this, "stopping");
                this.player.stop();
                this.current = this.current.clearSource();
            }
        }

    }
    private void applyVolume() {
        if(this.player != null) {
            // Exponential curve: volume 0 maps to 0, volume 100 maps to 1
            float v = (float)(Math.exp(0.006931471805599453D * (double)this.volume) - 1.0D);
            this.listener.status(this, "setVolume " + v);
            this.player.setVolume(v, v);
        }

    }

    /**
     * Acts only when a source and a surface are in use and play is wanted. It turns
     * pending.playing off so the next syncPlayer pauses or stops, sets resumePending, and saves
     * the position when the media has a duration.
     */
    private boolean suspendForSurface() {
        boolean suspended = false;
        if(this.current.url != null && this.current.holder != null && this.pending.playing) {
            this.pending = this.pending.withPlaying(false);
            this.resumePending = true;
            suspended = true;
            if(this.current.prepared && this.player.getDuration() > 0) {
                this.pending = this.pending.withPosition(this.player.getCurrentPosition());
            }
        }
        return suspended;
    }
    /**
     * Reports a resume once per suspension, only when a source and a surface are present again and
     * no call is active. It does not set playing itself; restarting is left to whoever handles
     * resumable.
     */
    private boolean shouldResume() {
        boolean resume = false;
        if(this.current.url != null && this.current.holder != null && this.resumePending && !this.host.inCall) {
            this.resumePending = false;
            resume = true;
        }
        return resume;
    }
    /**
     * Sets prepared and playing in pending. If the player is already prepared, syncPlayer starts
     * or seeks now and started is reported here; otherwise onPrepared reports it once preparing
     * finishes.
     */
    @Override
    public final void start() {
        try {
            boolean prepared = false;
            synchronized(this) {
                if(!this.pending.playing) {
                    this.pending = this.pending.withPrepared(true).withPlaying(true);
                    this.syncPlayer();
                    prepared = this.current.prepared;
                    this.notifyAll();
                }
            }
            if(prepared)
                this.listener.started(this);
        } catch (Exception e) {
            this.reportFailure(e.toString());
        }

    }

    /**
     * While playing, the player seeks directly and the snapshots are left alone. Otherwise the
     * position waits in pending until syncPlayer seeks before starting.
     */
    @Override
    public final void seek(int position) {
        synchronized(this) {
            if(this.current.playing) {
                this.player.seekTo(position);
            } else {
                this.pending = this.pending.withPosition(position);
            }

        }
    }

    /**
     * With suspend, playback pauses as it does on surface loss; without it, a resume is looked
     * for. A failure is reported through reportFailure while this lock is still held, and the
     * listener and HDMI calls follow after the lock is released.
     */
    protected final void updatePlayback(boolean suspend) {
        boolean suspended = false;
        boolean resumed = false;
        synchronized(this) {
            if(this.closed) {
                return;
            }

            done: {
                succeeded: {
                    Exception failure;
                    failed: {
                        try {
                            boolean wasSuspended;
                            wasSuspended = false;
                            if(suspend) {
                                wasSuspended = this.suspendForSurface();
                            }

                            suspended = wasSuspended;
                            this.syncPlayer();
                            boolean canResume = false;
                            if(!suspend) {
                                canResume = this.shouldResume();
                            }

                            resumed = canResume;
                        } catch (Exception e) {
                            failure = e;
                            break failed;
                        }
                        break succeeded;
                    }

                    this.reportFailure(failure.toString());
                    break done;
                }

            }
        }

        if(suspended) {
            this.listener.preempted(this);
            // Suspending puts back the HDMI setting saved before playback.
            DeviceUtils.setHdmiEnabled(this.savedHdmiEnabled, this.host.activity);
        }

        if(resumed) {
            // The current HDMI setting is saved again before tvout is applied, so a change made
            // while suspended is what gets restored later.
            this.savedHdmiEnabled = DeviceUtils.isHdmiEnabled(this.host.activity);
            DeviceUtils.setHdmiEnabled(this.tvout, this.host.activity);
            this.listener.resumable(this);
        }

    }


    /**
     * Acts only if play is wanted. syncPlayer pauses or stops the player, and stopped is reported
     * outside the lock.
     */
    @Override
    public final void stop() {
        try {
            synchronized(this) {
                if(!this.pending.playing) {
                    return;
                }

                this.pending = this.pending.withPlaying(false);
                this.syncPlayer();
                this.notifyAll();
            }

            this.listener.stopped(this);
        } catch (Exception e) {
            this.reportFailure(e.toString());
        }
    }
    @Override
    public final synchronized void setVolume(int volume) {
        if(!this.closed) {
            this.volume = volume;
            this.applyVolume();
        }
    }

    @Override
    public final void close() {
        int wasPlaying;
        String url;
        synchronized (this) {
            if (this.closed)
                return;
             // closed is set first under the lock so callbacks and the monitor thread return early
             // from here on.
             closed = true;
            wasPlaying = 0;
            // stopped is reported only if playback was actually running.
            if (this.pending.playing && this.current.prepared) {
                wasPlaying = 1;
            }

            url = this.current.url;
            // Both URLs are cleared so no later syncPlayer loads the source again.
            this.pending = this.pending.withUrl(null);
            this.current = this.current.withUrl(null);
            this.notifyAll();
        }
        try {
            try {
                if(url != null) {
                    // The player is reset only if a source was set; release always runs.
                    this.player.reset();
                }
            } finally  {
                this.player.release();
            }
        } catch (Throwable e) {
            this.host.log.logError("media.close", e);
        }
        DeviceUtils.setHdmiEnabled(this.savedHdmiEnabled, this.host.activity);
        host.activity.runOnUiThread(new ViewRemover(this));
        // Clears the host's active session only if it still points at this playback, under the
        // host's lock.
        synchronized (host) {
            if (host.activeSession == this)
                host.activeSession = null;
        }
        try {
            try {
                if (wasPlaying != 0)
                    listener.stopped(this);
            } finally {
                // closed is reported even when reporting stopped throws.
                listener.closed(this);
            }
        } catch (Throwable e) {
            this.host.log.logError("media.close", e);
        }
    }

    @Override
    public final int position() {
        // While suspended the player was reset by the surface change, so the position saved at
        // suspension is returned instead.
        return this.resumePending?this.pending.seekPosition:this.player.getCurrentPosition();
    }

    @Override
    public final int volume() {
        // Returns the last volume passed to setVolume, or 100.
        return this.volume;
    }

    @Override
    public final int duration() {
        // Returns -1 until the player is prepared.
        int duration = -1;
        synchronized(this) {
            if(this.current.prepared) {
                duration = this.player.getDuration();
            }
        }

        return duration;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        System.out.println("***onBuffering****");
        this.listener.progress(this, percent);
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The player stopped at the end: play is no longer wanted, so the stall monitor idles and
        // a later start plays again.
        synchronized(this) {
            this.pending = this.pending.withPlaying(false);
            this.current = this.current.withPlaying(false);
        }
        this.listener.endOfMedia(this);
    }
    @Override
    public final  boolean onError(MediaPlayer mp, int what, int extra) {
        // Codes 92 and 300 go to listener.error with extra and keep the source; any other code
        // clears it through reportFailure. Returning true marks the error as handled, so
        // MediaPlayer does not then call onCompletion, and the finally block returns true even if
        // reporting throws.
        try {
            switch (what) {
                case 92:
                case 300:
                    listener.error(this, "rtsp error: ", extra);
                    break;
                default:
                    reportFailure("what=" + what + ", extra=" + extra);
            }
        } catch (Throwable ignored) {
        } finally {
            return true;
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // A video size of 0 means there is no picture. Such a source is flagged audioOnly, so it
        // plays, and keeps playing, without a surface.
        boolean started = false;
        this.listener.status(this, "onPrepared");

        try {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            synchronized(this) {
                PlaybackState previous = this.current;
                this.current = this.current.withPrepared(true);
                if(videoWidth != 0 && videoHeight != 0) {
                    // Called directly under the lock, which is reentrant, to record the video size
                    // in pending.
                    this.onVideoSizeChanged(mp, videoWidth, videoHeight);
                } else {
                    mp.setScreenOnWhilePlaying(false);
                    // A new state is built because no with method sets audioOnly to true.
                    this.pending = new PlaybackState(this.pending.host, this.pending.url, this.pending.holder, 0, 0, true, this.pending.prepared, this.pending.playing, this.pending.seekPosition);
                }

                this.syncPlayer();
                // started is reported only on the change from unprepared to prepared, and only
                // when play is wanted.
                if(this.pending.playing && !previous.prepared && this.current.prepared) {
                    started = true;
                }

                this.notifyAll();
            }

            if(started) {
                this.listener.started(this);
            }
        } catch (Exception e) {
            this.host.log.logError("onPrepared", e);
        }

    }
    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        this.listener.status(this, "onSeekComplete");

        try {
            synchronized(this) {
                // Continues the pending steps, such as starting after a seek.
                this.syncPlayer();
            }
        } catch (Exception e) {
            this.host.log.logError("onSeekComplete", e);
            this.reportFailure(e.toString());
        }

    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.listener.status(this, "onVideoSizeChanged " + width + "x" + height);

        try {
            synchronized(this) {
                if(width > 0 && height > 0) {
                    // A repeat of the recorded size is ignored. A zero width or height skips
                    // recording but still runs syncPlayer.
                    if(width == this.pending.width && height == this.pending.height) {
                        return;
                    }

                    this.pending = this.pending.withSize(width, height);
                }

                this.syncPlayer();
                this.notifyAll();
            }

            if(width > 0 && height > 0) {
                this.listener.size(this, width, height);
                // The screen stays on during playback only when there is a picture.
                mp.setScreenOnWhilePlaying(true);
            } else {
                mp.setScreenOnWhilePlaying(false);
            }

        } catch (Exception e) {
            this.host.log.logError("onVideoSizeChanged", e);
        }

    }

    // Polls the playback position once a second to report stalls and recoveries.
    @Override
    public final void run() {
        try {
                int stalled = 0;
                long nextCheck = 0;
                long lastProgress = 0;
                int lastPosition = 0;

                while (true) {
                    long now;
                    int stallMillis;
                    int recovered;
                    synchronized (this) {
                        if (this.closed) {
                            return;
                        }

                        // Idles with no timeout until a notifyAll from start, stop, close, a
                        // surface change or onPrepared; nextCheck 0 makes the next pass take a new
                        // baseline.
                        if (!this.pending.playing || !this.current.prepared) {
                            nextCheck = 0L;
                            this.wait();
                            continue;
                        }

                        now = SystemClock.uptimeMillis();
                        if (now < nextCheck) {
                            this.wait(nextCheck - now);
                            continue;
                        }

                        // The position is read under the lock so close cannot release the player
                        // in between.
                        int position = this.player.getCurrentPosition();
                        // The first pass only records a baseline and checks again 5 ms later.
                        // stalled is set, so the first movement is reported as a recovery through
                        // playing().
                        if (nextCheck == 0L) {
                            nextCheck = now + 5L;
                            stalled = 1;
                            lastPosition = 0;
                            lastProgress = now;
                            continue;
                        }

                        // recovered is 1 only on the first movement after a stall, so playing is
                        // reported once per stall.
                        if (position != lastPosition) {
                            if (stalled != 0) {
                                stalled = 0;
                                recovered = 1;
                            } else {
                                recovered = 0;
                            }

                            lastPosition = position;
                            lastProgress = now;
                            // -1 means the position moved and no buffering is reported.
                            stallMillis = -1;
                        } else {
                            stalled = 1;
                            // Reported in whole seconds and repeated on every stalled pass: 2500
                            // ms without progress gives buffering(2), and 500 ms gives
                            // buffering(0).
                            stallMillis = (int) (now - lastProgress);
                            recovered = 0;
                        }
                    }

                    if (stallMillis > 0) {
                        System.out.println("***onBuffering****");
                        this.listener.buffering(this, stallMillis / 1000);
                    }

                    if (recovered != 0) {
                        System.out.println("***onPlaying****");
                        this.listener.playing(this);
                    }

                    // The next check is one second after this pass, whether it moved or not.
                    nextCheck = now + 1000L;
                }
        } catch (Throwable e)
        {
            host.log.logError("media.run", e);
        }
    }
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // surfaceChanged passes the real size; surfaceCreated passes zeros so the size is left
            // as it was; surfaceDestroyed passes a null holder, which suspends video.
            applySurface(holder, width, height);
        } catch (Throwable ignored) {return;}
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            applySurface(holder, 0, 0);
        } catch (Throwable ignored) {
        return;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        try {
            applySurface(null, 0, 0);
        } catch (Throwable ignored) { return;}
    }

    @Override
    public final String toString() {
        return "AndroidMedia.Playback." + this.hashCode();
    }

}
