/*
 * Wraps the system LocationManager for the fetchers it creates. requestFix picks a provider into
 * providerName and builds a LocationFetcher, which reads providerName, locationManager, clock and
 * logBuffer from this object. getSupported summarizes what the enabled providers require.
 */
package unnamed;

import android.app.Activity;
import android.location.LocationManager;
import android.location.LocationProvider;

public final class LocationSource implements LocationSource2 {
    private final Activity activity;
    final LogBuffer logBuffer;
    final Clock clock;
    final LocationManager locationManager;
    String providerName;

    public LocationSource(Activity activity, Clock clock, LogBuffer logBuffer) {
        this.providerName = "network";

        this.activity = activity;
        this.locationManager = ((LocationManager)this.activity.getSystemService("location"));
        this.logBuffer = logBuffer;
        this.clock = clock;
    }

    @Override
    public Frame requestFix(GpsSink sink, int delayMs, int intervalMs, int updates) {
        // The network provider is preferred over gps; if neither is enabled, the method returns
        // null and no thread is started.
        if (this.locationManager.isProviderEnabled("network")) {
            this.providerName = "network";
        } else {
            if (this.locationManager.isProviderEnabled("gps")) {
                this.providerName = "gps";
            }
            else return null;
        }

        return new LocationFetcher(this, sink, delayMs, intervalMs, updates);
    }

    @Override
    public boolean[] getSupported()
    {
        // Index 1 means satellite, 2 cell and 3 network, and index 0 is never set. For example,
        // one enabled provider that needs only satellites gives {false, true, false, false}, and
        // disabled providers are skipped.
        boolean[] supported = { false, false, false, false };

        for (String name : this.locationManager.getAllProviders()) {
            LocationProvider provider = this.locationManager.getProvider(name);
            if (this.locationManager.isProviderEnabled(name)) {
                if (provider.requiresCell()) supported[2] = true;
                if (provider.requiresNetwork()) supported[3] = true;
                if (provider.requiresSatellite()) supported[1] = true;
            }
        }
        return supported;
    }
}
