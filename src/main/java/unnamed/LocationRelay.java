/*
 * Bridges LocationManager callbacks to a Handler. Locations are posted as what 1, and status
 * changes as what 2 or as what 3 with a text. Provider enable and disable events only go to the
 * source's log buffer.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class LocationRelay implements LocationListener {
    private LocationSource owner;
    private Handler handler;

    public LocationRelay(LocationSource source, Handler handler) {
        this.owner = source;
        this.handler = handler;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Null locations are dropped, so the handler never receives a null for what 1.
        if (location != null)
            this.handler.sendMessage(Message.obtain(this.handler, 1, location));
    }

    @Override
    public final void onProviderDisabled(String provider)
    {
        this.owner.logBuffer.add(provider + " disabled");
    }

    @Override
    public final void onProviderEnabled(String provider)
    {
        this.owner.logBuffer.add(provider + " enabled");
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // A status outside these three constants posts nothing.
        switch (status)
        {
        case LocationProvider.AVAILABLE:
            this.handler.sendMessage(Message.obtain(this.handler, 2));

            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            this.handler.sendMessage(Message.obtain(this.handler, 3, "Temporarily unavailable"));

            break;
        case LocationProvider.OUT_OF_SERVICE:
            this.handler.sendMessage(Message.obtain(this.handler, 3, "Out of Service"));
        }
    }
}
