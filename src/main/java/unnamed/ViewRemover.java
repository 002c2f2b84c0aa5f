/*
 * Posted by MediaPlayback.close to take the playback's surface view out of the host's content on
 * the UI thread.
 */
package unnamed;

final
class ViewRemover implements Runnable {

    private MediaPlayback playback;

    ViewRemover(MediaPlayback playback) {
        this.playback = playback;
    }

    @Override
    public final void run() {
        this.playback.host.config.removeContent(this.playback.surfaceView);
    }
}
