package unnamed;

/**
 * The device service (context.device): identity, radio, battery, modes, storage paths and the
 * handset's own apps.
 */
public interface Telephony {
    /** The hardware (model) name, or null. */
    String hardware();

    /** The firmware build, or null. */
    String firmware();

    /** The platform name, or null. */
    String platform();

    /** The platform version, or null. */
    String platformVersion();

    /** The application's name, or null. */
    String app();

    /** The player's version, or null. */
    String player();

    /** The manufacturer, or null. */
    String manufacturer();

    /** The known networks, or only the active one; null when unknown. */
    RequestOptions[] networks(boolean activeOnly);

    /** One granted flag per permission code (20-41), in order. */
    boolean[] checkPermissions(int[] codes);

    /**
     * The identity value of type (0 mdn, 1 nai, 2 esn, 3 meid, 4 imsi, 5 imei, 6 pin,
     * 8 wifi_enable), or null. flagOut, when given, receives whether the value was available.
     */
    String identity(int type, boolean[] flagOut);

    /** Shows or hides the soft keyboard. */
    void showKeyboard(boolean show);

    boolean isAirplaneMode();

    boolean isSilentMode();

    /** The battery level in percent, or -1 when unknown. */
    int batteryLevel();

    /** 1 charging, 0 not charging, -1 unknown. */
    int chargingState();

    /** The signal strength (ASU). */
    int signalLevel();

    /** Opens url in the browser; true if a browser took it. */
    boolean openBrowser(String url);

    /** Vibrates for ms milliseconds. */
    void vibrate(int ms);

    /** 10 the SD card path, 11 the internal storage path; null for anything else. */
    String path(int type);

    /** Starts an upgrade from url; force ends the running app. */
    void upgrade(boolean force, String url);

    boolean hasEhrpd();

    boolean hasLte();

    boolean hasTvOut();

    boolean isTvOutOn();
}
