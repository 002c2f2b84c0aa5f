/*
 * Runs on the UI thread, posted by MediaPlayback.syncPlayer, to set the current surface holder to
 * the pending video size and redraw the view. It holds the playback's lock so the size and the
 * holder are read together.
 */
package unnamed;

final
class FixedSizeUpdater implements Runnable {

    private MediaPlayback playback;


    FixedSizeUpdater(MediaPlayback playback) {
        this.playback = playback;

    }

    @Override
    public final void run() {
        synchronized(this.playback) {
            if(this.playback.current.holder != null) {
                int width = this.playback.pending.width;
                int height = this.playback.pending.height;
                this.playback.listener.status(this.playback, "setFixedSize " + width + "x" + height);
                this.playback.current.holder.setFixedSize(width, height);
            }

            this.playback.surfaceView.invalidate();
        }
    }
}
