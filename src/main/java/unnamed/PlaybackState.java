/*
 * Holds one snapshot of media playback: source URL, surface holder, video size, an audio-only
 * flag, the prepared and playing flags, and a seek position. MediaPlayback keeps two of them, one
 * wanted and one applied, and each with method builds a changed copy so a field is never seen half
 * updated.
 */
package unnamed;

import android.view.SurfaceHolder;

/**
 * Immutable snapshot; every method returns a new copy. withSize and withUrl also clear
 * audioOnly, so a source must be marked audio-only again after either one.
 */
final
class PlaybackState {

    final CallStateMonitor host;
    public final String url;
    public final SurfaceHolder holder;
    public final int width;
    public final int height;
    public final boolean audioOnly;
    public final boolean prepared;
    public final boolean playing;
    public final int seekPosition;

    /**
     * Fields are stored as given; no argument is checked.
     */
    public PlaybackState(CallStateMonitor host, String url, SurfaceHolder holder, int width, int height, boolean audioOnly, boolean prepared, boolean playing, int seekPosition) {

        this.host = host;
        this.url = url;
        this.holder = holder;
        this.width = width;
        this.height = height;
        this.audioOnly = audioOnly;
        this.prepared = prepared;
        this.playing = playing;
        this.seekPosition = seekPosition;
    }

    /**
     * Keeps the holder and size but drops the URL and resets audioOnly, prepared, playing and the
     * position to 0. After this, a load waits until prepared is set again.
     */
    public PlaybackState clearSource() {
        return new PlaybackState(this.host, null, this.holder, this.width, this.height, false, false, false, 0);
    }

    public PlaybackState withPosition(int position) {
        return new PlaybackState(this.host, this.url, this.holder, this.width, this.height, this.audioOnly, this.prepared, this.playing, position);
    }

    public PlaybackState withSize(int width, int height) {
        return new PlaybackState(this.host, this.url, this.holder, width, height, false, this.prepared, this.playing, this.seekPosition);
    }

    public PlaybackState withHolder(SurfaceHolder holder) {
        return new PlaybackState(this.host, this.url, holder, this.width, this.height, this.audioOnly, this.prepared, this.playing, this.seekPosition);
    }

    public PlaybackState withUrl(String url) {
        return new PlaybackState(this.host, url, this.holder, this.width, this.height, false, this.prepared, this.playing, this.seekPosition);
    }

    public PlaybackState withPrepared(boolean prepared) {
        return new PlaybackState(this.host, this.url, this.holder, this.width, this.height, this.audioOnly, prepared, this.playing, this.seekPosition);
    }

    public PlaybackState withPlaying(boolean playing) {
        return new PlaybackState(this.host, this.url, this.holder, this.width, this.height, this.audioOnly, this.prepared, playing, this.seekPosition);
    }
}
