/*
 * Runs on the fetcher's looper and copies relay messages into the fetcher under its lock: what 1
 * stores the location and what 3 the error text. Other codes, including 2, and every message that
 * arrives after cancellation are ignored.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LocationMessageHandler extends Handler {
    private LocationFetcher fetcher;

    LocationMessageHandler(LocationFetcher fetcher, Looper looper) {
        super(looper);

        this.fetcher = fetcher;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (!this.fetcher.cancelled) {
            switch (msg.what)
            {
            case 1:
                synchronized (this.fetcher)
                {
                    this.fetcher.lastLocation = ((Location)msg.obj);
                }

                break;
            case 3:
                synchronized (this.fetcher)
                {
                    this.fetcher.message = ((String)msg.obj);
                }

                break;
            }
        }
    }
}
