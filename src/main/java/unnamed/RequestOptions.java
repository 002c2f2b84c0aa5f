package unnamed;

/**
 * One network or radio as device.network reports it. The field names are those PlatformLib reads;
 * each comment gives the real meaning and the Lua key.
 */
public final class RequestOptions {
    /** name: the operator or SSID name. */
    public String host;
    /** roaming: true while roaming. */
    public boolean cached;
    /** mcc: the mobile country code. */
    public String etag;
    /** mnc: the mobile network code. */
    public String lastModified;
    /** bsid: the CDMA base station id. */
    public String path;
    /** sid: the CDMA system id. */
    public String query;
    /** nid: the CDMA network id. */
    public String scheme;
    /** cellid: the cell id. */
    public String userInfo;
    /** lac: the location area code. */
    public String fragment;
    /** active: this is the active network. */
    public boolean secure;
    /** apn: the APN names. */
    public String[] headers;
    /** The table key: 0 gsm, 1 cdma, 2 wifi, 3 wimax. */
    public int priority;
    /**
     * level: gsm 0 GPRS, 1 EDGE, 2 UMTS, 3-5 HSPA, 6 LTE; cdma 0 1XRTT, 1 EVDO, 2 DORA, 3 DORB,
     * 4 EHRPD, 5 LTE; -1 unknown.
     */
    public int port;
}
