package unnamed;

/**
 * Receives a media player's events; each method stands for one Lua media event code.
 */
public interface StateListener {
    /** STARTED. */
    void begin(ae player);

    /** STOPPED. */
    void pause(ae player);

    /** BUFFERING, with the time spent buffering. */
    void beginAt(ae player, int time);

    /** PLAYING again after buffering. */
    void end(ae player);

    /** END_OF_MEDIA. */
    void resume(ae player);

    /** SIZE, with the video width and height. */
    void beginRange(ae player, int width, int height);

    /** STATUS, with a trace text. */
    void endNamed(ae player, String text);

    /** PREEMPTED: paused because the surface was lost or a call started. */
    void flush(ae player);

    /** RESUMABLE: playback may be started again. */
    void close(ae player);

    /** CLOSED. */
    void cancel(ae player);

    /** ERROR, with a message. */
    void beginNamed(ae player, String message);

    /** ERROR, with a message and a number. */
    void beginNamedAt(ae player, String message, int value);

    /** ERROR, with a message and an error code. */
    void beginTagged(ae player, String message, String code);

    /** PROGRESS, with the percentage buffered. */
    void endAt(ae player, int percent);
}
