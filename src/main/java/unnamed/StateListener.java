package unnamed;

/**
 * Receives a media player's events; each method stands for one Lua media event code.
 */
public interface StateListener {
    /** STARTED. */
    void started(MediaHandle player);

    /** STOPPED. */
    void stopped(MediaHandle player);

    /** BUFFERING, with the time spent buffering. */
    void buffering(MediaHandle player, int time);

    /** PLAYING again after buffering. */
    void playing(MediaHandle player);

    /** END_OF_MEDIA. */
    void endOfMedia(MediaHandle player);

    /** SIZE, with the video width and height. */
    void size(MediaHandle player, int width, int height);

    /** STATUS, with a trace text. */
    void status(MediaHandle player, String text);

    /** PREEMPTED: paused because the surface was lost or a call started. */
    void preempted(MediaHandle player);

    /** RESUMABLE: playback may be started again. */
    void resumable(MediaHandle player);

    /** CLOSED. */
    void closed(MediaHandle player);

    /** ERROR, with a message. */
    void error(MediaHandle player, String message);

    /** ERROR, with a message and a number. */
    void error(MediaHandle player, String message, int value);

    /** ERROR, with a message and an error code. */
    void error(MediaHandle player, String message, String code);

    /** PROGRESS, with the percentage buffered. */
    void progress(MediaHandle player, int percent);
}
