/*
 * Delivers location fixes to a GpsSink from a thread that runs its own Looper. The constructor
 * starts the thread and waits until run has built the handler and relay and has either read the
 * last known location or requested updates. It then schedules itself with the clock's startJob.
 * LocationMessageHandler stores the newest location or error text under this object's lock. Each
 * handle call reports and clears one of them and counts down updatesRemaining, and cancel stops
 * updates and quits the looper.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public final class LocationFetcher extends Thread implements Frame, Handler2 {
    boolean cancelled;
    Location lastLocation;
    String message;
    private GpsSink callback;
    private int delayMs;
    private int intervalMs;
    private Handler messageHandler;
    private int updatesRemaining;
    private LocationRelay listener;
    private Frame pendingTask;
    private LocationSource source;

    public LocationFetcher(LocationSource source, GpsSink sink, int delayMs, int intervalMs, int updates)
    {
        this.delayMs = 0;
        this.intervalMs = 0;
        this.updatesRemaining = 0;
        this.cancelled = false;
        this.lastLocation = null;
        this.message = null;
        this.pendingTask = null;
        this.messageHandler = null;
        this.source = source;
        this.callback = sink;
        this.updatesRemaining = updates;
        this.delayMs = delayMs;
        this.intervalMs = intervalMs;
        start();

        // The first report waits until run() has made the handler and relay and read or registered.
        synchronized (this) {
            // Waiting in a loop on listener covers wakeups that come before run has finished;
            // interrupts are swallowed, so the constructor keeps waiting.
            while (this.listener == null) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        // pendingTask stays null until startJob returns, which cancel allows for.
        this.pendingTask = source.clock.startJob(this, null, delayMs, intervalMs, updates);
    }

    @Override
    public final void handle(Object[] args)
    {
        synchronized (this) {
            // A stored fix takes priority; otherwise the error text goes out. For example, with no
            // fix and no status message the sink gets "Error - Location unavailable".
            if (this.lastLocation != null) {
                this.callback.onFix(
                        this.lastLocation.getLatitude()
                        , this.lastLocation.getLongitude()
                        , this.lastLocation.getAccuracy()
                        , this.lastLocation.getTime());

                this.lastLocation = null;
            } else {
                this.callback.onMessage(
                        "Error - " 
                        + (this.message != null ? this.message : "Location unavailable"));

                this.message = null;
            }
        }

		// With updates set to 3, the third call reaches 0 and cancels; a count starting at 0 or
		// below goes negative and never cancels from here.
		if (--this.updatesRemaining == 0)
			cancel();
    }

    @Override
    public final boolean cancel()
    {
        this.updatesRemaining = 0;

        this.cancelled = true;

        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }

        if (this.listener != null) {
            this.source.locationManager.removeUpdates(this.listener);
        }

        this.messageHandler.getLooper().quit();

        return true;
    }

    @Override
    public final boolean isDone()
    {
        return this.updatesRemaining == 0;
    }

    @Override
    public final void run()
    {
        Looper.prepare();

        synchronized (this) {
            this.messageHandler = new LocationMessageHandler(this, Looper.myLooper());

            this.listener = new LocationRelay(this.source, this.messageHandler);

            // Only a one-shot request with no delay and no interval reads the last known location;
            // anything else registers the relay at intervalMs with no minimum distance.
            if ((this.delayMs == 0) && (this.intervalMs == 0) && (this.updatesRemaining == 1))
            {
                this.lastLocation = this.source.locationManager.getLastKnownLocation(this.source.providerName);
            } else {
                this.source.locationManager.requestLocationUpdates(this.source.providerName, this.intervalMs, 0.0F, this.listener);
            }

            notifyAll();
        }

        Looper.loop();
    }
}
