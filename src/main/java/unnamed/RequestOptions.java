package unnamed;

/**
 * One network or radio as device.network reports it. Each comment gives the Lua key and its
 * meaning.
 */
public final class RequestOptions {
    /** name: the operator or SSID name. */
    public String name;
    /** roaming: true while roaming. */
    public boolean roaming;
    /** mcc: the mobile country code. */
    public String mcc;
    /** mnc: the mobile network code. */
    public String mnc;
    /** bsid: the CDMA base station id. */
    public String bsid;
    /** sid: the CDMA system id. */
    public String sid;
    /** nid: the CDMA network id. */
    public String nid;
    /** cellid: the cell id. */
    public String cellId;
    /** lac: the location area code. */
    public String lac;
    /** active: this is the active network. */
    public boolean active;
    /** apn: the APN names. */
    public String[] apns;
    /** The table key: 0 gsm, 1 cdma, 2 wifi, 3 wimax. */
    public int type;
    /**
     * level: gsm 0 GPRS, 1 EDGE, 2 UMTS, 3-5 HSPA, 6 LTE; cdma 0 1XRTT, 1 EVDO, 2 DORA, 3 DORB,
     * 4 EHRPD, 5 LTE; -1 unknown.
     */
    public int level;
}
