package unnamed;

/**
 * Receives the reports of one location request.
 */
public interface GpsSink {
    /** A fix: latitude and longitude in degrees, accuracy in metres, time in ms since the epoch. */
    void onFix(double lat, double lon, float accuracy, long timeMs);

    /** No fix this round; text says why ("Error - ..."). */
    void onMessage(String text);
}
