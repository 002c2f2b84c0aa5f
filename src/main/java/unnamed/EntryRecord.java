package unnamed;

/**
 * Per-request network and media options, read from the options table of aio.tcp/udp/http,
 * device.browser and media.player. The field names are those the transports and players read;
 * each comment gives the real meaning and the Lua key it comes from.
 */
public final class EntryRecord {
    /** apn: if set, it must equal the preferred APN, otherwise the request fails with APN_ERROR -4. */
    public final String apn;
    /** apn_username: accepted, unused. */
    public final String apnUsername;
    /** apn_password: accepted, unused. */
    public final String apnPassword;
    /** proxy_host: the proxy host; null means the system default. */
    public final String proxyHost;
    /** proxy_port: the proxy port; 0 means the system default. */
    public final int proxyPort;
    /** proxy: 0 unset (proxy on cellular only), 1 proxy=true (also on Wi-Fi), 2 proxy=false. */
    public final int proxyMode;
    /** netinterface: 0 any, 1 mobile/cdma/gsm/wimax, 2 wifi. */
    public final int netInterface;
    /** license: the DRM licence bytes, shared with the Lua string. */
    public final byte[] data;
    /** Where the licence starts in data. */
    public final int offset;
    /** How many licence bytes data holds from offset. */
    public final int limit;
    /** buffer: accepted, unused. */
    public final int bufferSize;
    /** tvout: turns HDMI/TV output on during playback. */
    public final boolean tvout;
    /** policy: DRM policy key/value pairs. */
    public final String[][] headers;
    /** servertime: the server time for the licence. */
    public final long timestamp;

    /** No options: every field 0, null or false. */
    public EntryRecord() {
        this(null, null, null, null, 0, 0, 0, null, 0, 0, 0, false, null, 0L);
    }

    public EntryRecord(String apn, String apnUsername, String apnPassword, String proxyHost, int proxyPort, int proxyMode,
            int netInterface, byte[] license, int licenseOffset, int licenseLength, int bufferSize, boolean tvout,
            String[][] policy, long serverTime) {
        this.apn = apn;
        this.apnUsername = apnUsername;
        this.apnPassword = apnPassword;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyMode = proxyMode;
        this.netInterface = netInterface;
        this.data = license;
        this.offset = licenseOffset;
        this.limit = licenseLength;
        this.bufferSize = bufferSize;
        this.tvout = tvout;
        this.headers = policy;
        this.timestamp = serverTime;
    }
}
