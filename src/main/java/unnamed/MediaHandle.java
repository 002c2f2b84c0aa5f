package unnamed;

/**
 * A media handle, as the Lua media library drives it (media.stop, close, start, time, settime,
 * volume, setvolume, duration). Cursor2 and Target are the same handle under other names.
 */
public interface MediaHandle {
    /** Pauses playback (media.stop). */
    void stop();

    /** Closes the player and releases it (media.close). */
    void close();

    /** Starts or resumes playback (media.start). */
    void start();

    /** The playback position in ms (media.time). */
    int position();

    /** Seeks to the given position in ms (media.settime). */
    void seek(int position);

    /** The volume, 0..100 (media.volume). */
    int volume();

    /** Sets the volume, 0..100 (media.setvolume). */
    void setVolume(int volume);

    /** The duration in ms, -1 until known (media.duration). */
    int duration();
}
