package unnamed;

/**
 * Receives a media player's events; each method stands for one Lua media event code.
 */
public interface StateListener {
    /** STARTED. */
    void begin(MediaHandle player);

    /** STOPPED. */
    void pause(MediaHandle player);

    /** BUFFERING, with the time spent buffering. */
    void beginAt(MediaHandle player, int time);

    /** PLAYING again after buffering. */
    void end(MediaHandle player);

    /** END_OF_MEDIA. */
    void resume(MediaHandle player);

    /** SIZE, with the video width and height. */
    void beginRange(MediaHandle player, int width, int height);

    /** STATUS, with a trace text. */
    void endNamed(MediaHandle player, String text);

    /** PREEMPTED: paused because the surface was lost or a call started. */
    void flush(MediaHandle player);

    /** RESUMABLE: playback may be started again. */
    void close(MediaHandle player);

    /** CLOSED. */
    void cancel(MediaHandle player);

    /** ERROR, with a message. */
    void beginNamed(MediaHandle player, String message);

    /** ERROR, with a message and a number. */
    void beginNamedAt(MediaHandle player, String message, int value);

    /** ERROR, with a message and an error code. */
    void beginTagged(MediaHandle player, String message, String code);

    /** PROGRESS, with the percentage buffered. */
    void endAt(MediaHandle player, int percent);
}
