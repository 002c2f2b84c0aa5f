/*
 * Builds a SurfaceView on the UI thread and registers the playback for its surface callbacks. It
 * sets a 1x1 fixed size until FixedSizeUpdater applies the video size, then stores the view on the
 * playback and puts it into the host's content.
 */
package unnamed;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

final
class SurfaceSetupTask implements Runnable {


   private MediaPlayback playback;
    SurfaceSetupTask(MediaPlayback playback, CallStateMonitor host) {
       this.playback=playback;

    }

    @Override
    public final void run() {
        SurfaceView view = new SurfaceView(playback.host.activity);
        SurfaceHolder holder = view.getHolder();
        holder.addCallback(playback);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFixedSize(1, 1);
        playback.surfaceView = view;
        playback.host.config.replaceContent(view);
    }
}
