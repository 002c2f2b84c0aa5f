package com.symerex.vome;

/**
 * Every call returns a long, while the MK_ codes below are ints. Widening an int to long
 * sign-extends, so a failure result matches MK_E_FAIL only as -2147483648L, never as 0x80000000L
 * (2147483648L). The HTTP codes store the status digits as hex: MK_E_HTTP_404 is 0x82000404, and
 * its low 16 bits are 0x404 (1028), not 404.
 */
public interface SymerexInterface
{
  /** SymeRex Mediakit API */
  long mk_player_HTTP_SetUseBA(int bUseBA);
  public long mkplayer_Media_SetBufferLimits(int IFrames_low,
                                             int IFrames_high,
                                             int IFrames_Cnt);

  long mkplayer_Net_SetTimeout(int nTimeoutMs);

  long mkplayer_HTTP_SetUseKeepAlive(boolean bUseKeepAlive);

  /**
   * Java short is signed. Ports above 32767 must be cast and arrive negative: (short) 50000 is
   * -15536.
   */
  long mkplayer_HTTP_SetProxy(String hostname, short port);

  long mkplayer_HTTP_SetUserAgentVals(String name, String vers, String pform, String extra);

  long mkplayer_HTTP_SetBALimits(int minBW, int maxBW);

  long mkplayer_SetOptions(String options_string);
  long mkplayer_SetOptionsF(String fname);
  long mkplayer_SetOption(String option, String oval);

  /**
   * Bit 31 marks failure, so every MK_E_ code is a negative int and MK_E_FAIL itself is
   * -2147483648. Component codes put the component ID in bits 16 and up and OR in a generic code.
   * The FileManager ID 0x400 gives MK_E_FILEMGR_FAIL = 0x84000000, and the DRM ID 0x100 gives
   * MK_E_DRM_FAIL = 0x81000000. Component IDs must stay below 0x8000, or the shift reaches bit 31.
   * MK_C_USPEC is zero, so the plain MK_E_ codes serve as the unspecified-component form.
   */
  public static final int MK_E_FAIL = 0x80000000;
  /**
   * The low bits of MK_E_FAIL are zero, so adding an offset sets only those bits. This gives
   * 0x80000001, and each component's _CRIT code ORs it in: MK_E_HTTP_CRIT is 0x82000001.
   */
  public static final int MK_E_CRIT = (MK_E_FAIL + 0x00000001);
  public static final int MK_E_NOMEM = (MK_E_FAIL + 0x000000F0);
  public static final int MK_E_BUSY = (MK_E_FAIL + 0x00000030);
  public static final int MK_E_AGAIN = (MK_E_FAIL + 0x00000031);
  public static final int MK_E_NACT = (MK_E_FAIL + 0x00000021);
  public static final int MK_E_INPROG = (MK_E_FAIL + 0x00000040);
  public static final int MK_E_ALREADY = (MK_E_FAIL + 0x00000041);
  public static final int MK_E_TMOUT = (MK_E_FAIL + 0x00000042);
  public static final int MK_E_INTR = (MK_E_FAIL + 0x00000043);
  public static final int MK_E_CNCL = (MK_E_FAIL + 0x00000044);
  public static final int MK_E_DLOCK = (MK_E_FAIL + 0x00000045);
  /**
   * The offsets of IARG (0x0C), NSUP (0x0E) and NOSPC (0x13) reappear as the low bits of the
   * NetAddr codes. For example, MK_E_NETADDR_IARG is 0x8006000C, and its low 16 bits equal this
   * code's.
   */
  public static final int MK_E_IARG = (MK_E_FAIL + 0x0000000C);
  public static final int MK_E_PTR = (MK_E_FAIL + 0x0000000A);
  public static final int MK_E_NPOS = (MK_E_FAIL + 0x00000009);
  public static final int MK_E_PCOND = (MK_E_FAIL + 0x00000008);
  public static final int MK_E_NINIT = (MK_E_FAIL + 0x0000000B);
  public static final int MK_E_NSUP = (MK_E_FAIL + 0x0000000E);
  public static final int MK_E_NRNG = (MK_E_FAIL + 0x0000000D);
  public static final int MK_E_NOENT = (MK_E_FAIL + 0x0000000F);
  public static final int MK_E_NOSPC = (MK_E_FAIL + 0x00000013);
  public static final int MK_E_NODATA = (MK_E_FAIL + 0x00000014);
  public static final int MK_E_END = (MK_E_FAIL + 0x00000015);
  public static final int MK_E_SNTX = (MK_E_FAIL + 0x00000010);
  public static final int MK_E_OFLOW = (MK_E_FAIL + 0x00000011);
  public static final int MK_E_UFLOW = (MK_E_FAIL + 0x00000012);
  public static final int MK_E_CLOCK = (MK_E_FAIL + 0x000000F8);
  public static final int MK_E_NIMPL = (MK_E_FAIL + 0x00000020);
  public static final int MK_E_NPERM = (MK_E_FAIL + 0x00000023);
  public static final int MK_E_NSTAT = (MK_E_FAIL + 0x00000022);

  /**
   * Success codes are zero or small positive values, so among these int codes a negative value
   * means failure and zero or above means success.
   */
  public static final int MK_S_OK = 0x00000000;
  public static final int MK_S_COND = (MK_S_OK + 0x00000001);
  public static final int MK_S_ASYNC = (MK_S_OK + 0x00000002);
  public static final int MK_S_CLIP = (MK_S_OK + 0x00000008);
  public static final int MK_S_TRUNC = (MK_S_OK + 0x00000009);
  public static final int MK_S_NACT = (MK_S_OK + 0x00000010);
  public static final int MK_S_PART = (MK_S_OK + 0x00000003);
  public static final int MK_S_DEPR = (MK_S_OK + 0x00000011);

    /*
     * A component's error codes carry its component ID shifted into
     * bits 16 and up.
     */

    /**
     * Component ID: Represents the error space of the FileManager.
     */
    int MK_C_FILEMGR = 0x00000400;

    /**
     * Component failure error code for the FileManager.
     *
     * This failure code encapsulates all errors returned from the FileManager
     * which do not have a specific failure code.
     */
    int MK_E_FILEMGR_FAIL = ((MK_C_FILEMGR << 16)|MK_E_FAIL);

    /**
     * Component critical failure error code for the FileManager.
     */
    int MK_E_FILEMGR_CRIT = ((MK_C_FILEMGR << 16)|MK_E_CRIT);

    /**
     * Error code signaling to mediakit that no variant streams are available to
     * parse.
     */
    int MK_E_FILEMGR_NOVARAVAIL = (MK_E_FILEMGR_FAIL|0x00000002);

    /**
     * Component ID: Represents the error space of the SocketIO.
    */
    int MK_C_SOCK = 0x00000007;

    /**
     * Component failure error code for the SocketIO.
     *
     * This failure code encapsulates all errors returned from SocketIO
     * which do not have a specific failure code.
     */
    int MK_E_SOCK_FAIL = (MK_C_SOCK << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for the SocketIO.
     */
    int MK_E_SOCK_CRIT = (MK_C_SOCK << 16) | MK_E_CRIT;

    /**
     * Component ID: Represents the error space of the HTTPFileIO.
     */
    int MK_C_HTTP = 512;

    /**
     * Component failure error code for the HTTPFileIO.
     *
     * This failure code encapsulates all errors returned from HTTPFileIO
     * which do not have a specific failure code.
     */
    int MK_E_HTTP_FAIL = (MK_C_HTTP << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for the HTTPFileIO.
     */
    int MK_E_HTTP_CRIT = (MK_C_HTTP << 16) | MK_E_CRIT;

    /**
     * HTTP 400: Bad request
     */
    int MK_E_HTTP_400 = MK_E_HTTP_FAIL | 0x00000400;

    /**
     * HTTP 401: Client is unauthorized
     */
    int MK_E_HTTP_401 = MK_E_HTTP_FAIL | 0x00000401;

    /**
     * HTTP 402: Payment required
     */
    int MK_E_HTTP_402 = MK_E_HTTP_FAIL | 0x00000402;

    /**
     * HTTP 403: Access not permitted
     */
    int MK_E_HTTP_403 = MK_E_HTTP_FAIL | 0x00000403;

    /**
     * HTTP 404: Requested URL not found
     */
    int MK_E_HTTP_404 = MK_E_HTTP_FAIL | 0x00000404;

    /**
     * HTTP 405: Method not allowed
     */
    int MK_E_HTTP_405 = MK_E_HTTP_FAIL | 0x00000405;

    /**
     * HTTP 406: Not acceptable
     */
    int MK_E_HTTP_406 = MK_E_HTTP_FAIL | 0x00000406;

    /**
     * HTTP 407: Proxy authentication required
     */
    int MK_E_HTTP_407 = MK_E_HTTP_FAIL | 0x00000407;

    /**
     * HTTP 408: Client did not submit a request within the time limit
     */
    int MK_E_HTTP_408 = MK_E_HTTP_FAIL | 0x00000408;

    /**
     * HTTP 409: Request could not be fulfilled due to a conflict
     */
    int MK_E_HTTP_409 = MK_E_HTTP_FAIL | 0x00000409;

    /**
     * HTTP 410: Requested resource is no longer available
     */
    int MK_E_HTTP_410 = MK_E_HTTP_FAIL | 0x00000410;

    /**
     * HTTP 411: Length required
     */
    int MK_E_HTTP_411 = MK_E_HTTP_FAIL | 0x00000411;

    /**
     * HTTP 412: Precondition failed
     */
    int MK_E_HTTP_412 = MK_E_HTTP_FAIL | 0x00000412;

    /**
     * HTTP 413: Request entity is too large
     */
    int MK_E_HTTP_413 = MK_E_HTTP_FAIL | 0x00000413;

    /**
     * HTTP 414: Requested URI is too large
     */
    int MK_E_HTTP_414 = MK_E_HTTP_FAIL | 0x00000414;

    /**
     * HTTP 415: Unsupported media type
     */
    int MK_E_HTTP_415 = MK_E_HTTP_FAIL | 0x00000415;

    /**
     * HTTP 416: Specified range not allowed
     */
    int MK_E_HTTP_416 = MK_E_HTTP_FAIL | 0x00000416;

    /**
     * HTTP 417: Specified expectation failed
     */
    int MK_E_HTTP_417 = MK_E_HTTP_FAIL | 0x00000417;

    /**
     * HTTP 500: Internal server error
     */
    int MK_E_HTTP_500 = MK_E_HTTP_FAIL | 0x00000500;

    /**
     * HTTP 501: Server does not support the request
     */
    int MK_E_HTTP_501 = MK_E_HTTP_FAIL | 0x00000501;

    /**
     * HTTP 502: Bad gateway
     */
    int MK_E_HTTP_502 = MK_E_HTTP_FAIL | 0x00000502;

    /**
     * HTTP 503: Try again later
     */
    int MK_E_HTTP_503 = MK_E_HTTP_FAIL | 0x00000503;

    /**
     * HTTP 504: Gateway timeout
     */
    int MK_E_HTTP_504 = MK_E_HTTP_FAIL | 0x00000504;

    /**
     * HTTP 505: Specified HTTP version is not supported
     */
    int MK_E_HTTP_505 = MK_E_HTTP_FAIL | 0x00000505;

    /**
     * Component ID: Represents the error space of the Player.
     */
    int MK_C_PLAYER = 0x0800;

    /**
     * Component failure error code for the Player.
     *
     * This failure code encapsulates all errors returned from the
     * Player which do not have a specific failure code.
     */
    int MK_E_PLAYER_FAIL = (MK_C_PLAYER << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for the Player.
     */
    int MK_E_PLAYER_CRIT = (MK_C_PLAYER << 16) | MK_E_CRIT;

    /**
     * Component ID: Represents the error space of Encrypted
     * (Mobi Video) media.
     */
    int MK_C_DRM = 0x00000100;

    /* drm failure codes */
    /**
     * This failure code encapsulates all errors returned from DRM
     * which do not have a specific failure code.
     */
    int MK_E_DRM_FAIL = (MK_C_DRM << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for the DRM component.
     */
    int MK_E_DRM_CRIT = ((MK_C_DRM << 16) | MK_E_CRIT);

    /**
     * Private key corrupt
     */
    int MK_E_DRM_PKEYCRPT  = (MK_E_DRM_FAIL | 0x0200);

    /**
     * DRM key not found
     */
    int  MK_E_DRM_KEYNFOUND = (MK_E_DRM_FAIL | 0x0201);

    /**
     * Content key decryption failed
     */
    int  MK_E_DRM_CRYPTFAIL = (MK_E_DRM_FAIL | 0x0008);

    /**
      * Content counter is corrupted
      */
    int  MK_E_DRM_CNTCRPT   = (MK_E_DRM_FAIL | 0x0300);

    /**
     * Content counter is not supported
     */
    int  MK_E_DRM_CNTNSUP   = (MK_E_DRM_FAIL | 0x0301);

    /**
     * Content counter is exceeded
     */
    int  MK_E_DRM_CNTEXP    = (MK_E_DRM_FAIL | 0x0302);

    /**
     * License data corrupted
     */
    int MK_E_DRM_LICCRPT   = (MK_E_DRM_FAIL | 0x0400);

    /**
     * License not supported
     */
    int  MK_E_DRM_LICNSUP   = (MK_E_DRM_FAIL | 0x0401);

    /**
     * License not started
     */
    int MK_E_DRM_LICNSTART = (MK_E_DRM_FAIL | 0x0402);

    /**
     * License is expired
     */
    int MK_E_DRM_LICEXP    = (MK_E_DRM_FAIL | 0x0403);

    /**
     * License is wrong
     */
    int MK_E_DRM_LICWRONG = (MK_E_DRM_FAIL | 0x0404);


    /**
     * License is missing
     */
    int MK_E_DRM_LICMISSING = (MK_E_DRM_FAIL | 0x0405);

    /**
     * Component ID: Represents the error space of the EventController.
     */
    int MK_C_EVTCTRL = 0x0000000A;

    /**
     * This failure code encapsulates all errors returned from the
     * EventController which do not have a specific failure code.
     */
    int MK_E_EVTCTRL_FAIL = ((MK_C_EVTCTRL << 16)|MK_E_FAIL);

    /**
     * Component critical failure error code for the EventController.
     */
    int  MK_E_EVTCTRL_CRIT = ((MK_C_EVTCTRL << 16)|MK_E_CRIT);

    /**
     * Component ID for an unspecified component.
     */
    int MK_C_USPEC = 0x00000000;

    /**
     * Component ID: Represents the error space of the File I/O.
     */
    int MK_C_FILE = 0x00000004;

    /**
     * Component failure error code for Files.
     *
     * This failure code encapsulates all errors returned from Files
     * which do not have a specific failure code.
     */
    int MK_E_FILE_FAIL = (MK_C_FILE << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for Files.
     */
    int MK_E_FILE_CRIT = (MK_C_FILE << 16) | MK_E_CRIT;

    /**
     * Component ID: Represents the error space of NetAddr I/O.
     */
    int MK_C_NETADDR = 0x00000006;

    /**
     * Component failure error code for NetAddr I/O.
     *
     * This failure code encapsulates all errors returned from NetAddr
     * which do not have a specific failure code.
     */
    int MK_E_NETADDR_FAIL = (MK_C_NETADDR << 16) | MK_E_FAIL;

    /**
     * Component critical failure error code for NetAddr I/O.
     */
    int MK_E_NETADDR_CRIT = (MK_C_NETADDR << 16) | MK_E_CRIT;

    /**
     * Failure code for when an unsupported address format is specified.
     */
    int MK_E_NETADDR_NSUP = MK_E_NETADDR_FAIL | 0x0000000E;

    /**
     * Failure code for when an invalid address format is given.
     */
    int MK_E_NETADDR_IARG = MK_E_NETADDR_FAIL | 0x0000000C;

    /**
     * Failure code for when there is insufficient space available to perform
     * the requested IO.
     */
    int MK_E_NETADDR_NOSPC = MK_E_NETADDR_FAIL | 0x00000013;

    /**
     * Failure code for when the requested address could not be found.
     */
    int MK_E_NETADDR_NOADDR = MK_E_NETADDR_FAIL | 0x00000100;

    /**
     * Failure code for when the requested name could not be found.
     */
    int MK_E_NETADDR_NONAME = MK_E_NETADDR_FAIL | 0x00000101;

  public boolean mkplayer_MobiDrmContentIsEncrypted(byte[] mVideoData);
  /**
   * ContentInfo and LicenseInfo are nested in an interface, so they are implicitly public and
   * static. They can be created as new SymerexInterface.ContentInfo() without any player instance.
   */
  public long mkplayer_MobiDrmGetContentInfo(byte[] pContentBuf, Object pContentInfo);
  // This structure is for use with mkplayer_MobiDrmGetContentInfo
  public class ContentInfo {
    public int mBroadcastID;

    public long mInventoryID;

    public long mContentExpiry;

    /**
     * Java bytes are signed: a version of 200 reads as -56. Use mMajorVersion & 0xFF to get the
     * unsigned value.
     */
    public byte mMajorVersion;

    public byte mMinorVersion;
  }
  public long mkplayer_MobiDrmGetLicenseInfo(byte[] user_id,
                                             byte[] pContentBuf,
                                             long buffSizeinbytes,
                                             Object pLicenseInfo);
  // This structure is for use with mkplayer_MobiDrmGetLicenseInfo
  public class LicenseInfo {
    public int mLicenseID;

    public int mBroadcastID;

    public String mDId;

    public String mUId;

    public String mXId;

    public int mPackageID;

    public long mInventoryID;

    public long mLicenseStart;

    public long mLicenseExpiry;

    /**
     * These byte fields are signed too, so mask them with 0xFF before treating any of them as a
     * count above 127.
     */
    public byte mLicenseType;

    public byte mAutoRenew;

    public byte mDeleteOnExpiry;

    public int mMaxPlaybackCount;

    public long mContentExpiry;

    public byte mMajorVersion;

    public byte mMinorVersion;
  }
  public long mkplayer_MobiDrmSetLicense(byte[] a_pLicenseData, long a_ulLicenseLength);
  public long mkplayer_MobiDrmSetPrivateKey(byte[] a_pPrivateKeyBuffer);
  public long mkplayer_MobiDrmSetDeviceIDs(String deviceId, String deviceServiceId);
  public long mkplayer_MobiDrmSetUserID(String userId);

}
