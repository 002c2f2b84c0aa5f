package com.symerex.client.sys.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Vector;

import com.symerex.client.android.AndroidReceiver;

import unnamed.DeviceUtils;
import unnamed.InputForwarder;
import unnamed.RequestOptions;
import unnamed.Telephony;

/**
 * The device service behind device.*, answered through the Android services. As a receiver it
 * follows the battery, the network, the SD card and HDMI, and forwards each change to Lua as an
 * event: BATTERY through batteryChanged(level), NETWORK through networkChanged(connected),
 * SD_INSERTED through sdInserted(path), SD_REMOVED through sdRemoved(path) and TV_OUT through
 * tvOutChanged().
 */
public class AndroidDevice extends AndroidReceiver implements Telephony {
    /** Set by device.showkeyboard; RootLayout is a text editor only while it is true. */
    public static boolean textInputEnabled = false;

    /** The Android permission that each permission code (20-41) of device.promptuser stands for. */
    private static final String[] PERMISSIONS = {
        "android.permission.GET_TASKS",                   // 20 application_mangement
        "android.permission.BLUETOOTH",                   // 21 bluetooth
        "android.permission.INTERNET",                    // 22 browser_filter
        "android.permission.QUERY_ALL_PACKAGES",          // 23 cross_application_communication
        "android.permission.WRITE_SETTINGS",              // 24 device_settings
        null,                                             // 25
        "android.permission.GET_ACCOUNTS",                // 26 email
        null,                                             // 27
        "android.permission.WRITE_EXTERNAL_STORAGE",      // 28 file_api
        "android.permission.WAKE_LOCK",                   // 29 idle_timer
        "android.permission.INJECT_EVENTS",               // 30 input_simulation
        "android.permission.INTERNET",                    // 31 internet
        "android.permission.ACCESS_FINE_LOCATION",        // 32 location_data
        "android.permission.READ_EXTERNAL_STORAGE",       // 33 media
        "android.permission.READ_CALENDAR",               // 34 orgranizer_data
        "android.permission.CALL_PHONE",                  // 35 phone
        "android.permission.RECORD_AUDIO",                // 36 recording
        "android.permission.USE_CREDENTIALS",             // 37 security_data
        "android.permission.INTERNET",                    // 38 server_network
        "android.permission.SET_WALLPAPER",               // 39 themes
        "android.permission.MANAGE_USB",                  // 40 usb
        "android.permission.CHANGE_WIFI_STATE",           // 41 wifi
    };

    /** How long signalLevel waits for the signal strength to be reported. */
    private static final int SIGNAL_TIMEOUT = 1000;

    final Activity activity;
    /** The listener PhoneListenerStarter registered, until it deregisters itself. */
    PhoneSignalListener signalListener;
    /** The last reported signal strength (ASU); -1 until one is reported. */
    int signalStrength = -1;
    private final InputForwarder events;
    /** The battery level last forwarded as a BATTERY event. */
    private int lastBatteryLevel = -1;

    public AndroidDevice(Activity activity, InputForwarder events) {
        this.activity = activity;
        this.events = events;
    }

    // ---------------------------------------------------------------------
    // *** AndroidReceiver
    // ---------------------------------------------------------------------

    /**
     * Registers for battery, connectivity, SD card and HDMI changes; returns the battery state
     * (the sticky battery intent).
     */
    @Override
    public Intent register(Activity a) {
        a.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        a.registerReceiver(this, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addDataScheme("file");
        a.registerReceiver(this, media);
        return a.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // The battery intent also comes for voltage and temperature changes; only a new level
            // is an event.
            int level = levelOf(intent);
            if (level != this.lastBatteryLevel) {
                this.lastBatteryLevel = level;
                this.events.batteryChanged(level);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            this.events.networkChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            this.events.sdInserted(intent.getData().getPath());
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            this.events.sdRemoved(intent.getData().getPath());
        } else if ("android.intent.action.HDMI_PLUGGED".equals(action)) {
            this.events.tvOutChanged();
        }
    }

    // ---------------------------------------------------------------------
    // *** Telephony
    // ---------------------------------------------------------------------

    @Override
    public String hardware() {
        return Build.MODEL;
    }

    @Override
    public String firmware() {
        return Build.DISPLAY;
    }

    @Override
    public String platform() {
        return "Android";
    }

    @Override
    public String platformVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String app() {
        return this.activity.getPackageName();
    }

    @Override
    public String player() {
        try {
            return this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String manufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The cellular network (gsm or cdma, by phone type), Wi-Fi when it is on, and WiMAX when the
     * device has it.
     */
    @Override
    public RequestOptions[] networks(boolean activeOnly) {
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        NetworkInfo active = cm.getActiveNetworkInfo();
        int activeType = active != null ? active.getType() : -1;
        Vector list = new Vector();

        TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            RequestOptions cell = new RequestOptions();
            boolean cdma = phoneType == TelephonyManager.PHONE_TYPE_CDMA;
            cell.type = cdma ? 1 : 0;
            cell.name = tm.getNetworkOperatorName();
            cell.roaming = tm.isNetworkRoaming();
            String operator = tm.getNetworkOperator();
            if (operator != null && operator.length() > 3) {
                cell.mcc = operator.substring(0, 3);
                cell.mnc = operator.substring(3);
            }
            try {
                CellLocation location = tm.getCellLocation();
                if (location instanceof GsmCellLocation) {
                    cell.cellId = String.valueOf(((GsmCellLocation) location).getCid());
                    cell.lac = String.valueOf(((GsmCellLocation) location).getLac());
                } else if (location instanceof CdmaCellLocation) {
                    cell.bsid = String.valueOf(((CdmaCellLocation) location).getBaseStationId());
                    cell.sid = String.valueOf(((CdmaCellLocation) location).getSystemId());
                    cell.nid = String.valueOf(((CdmaCellLocation) location).getNetworkId());
                }
            } catch (SecurityException e) {
                // Without the location permission the cell is left out.
            }
            cell.level = cdma ? cdmaLevel(networkType(tm)) : gsmLevel(networkType(tm));
            cell.active = activeType == ConnectivityManager.TYPE_MOBILE || activeType == ConnectivityManager.TYPE_MOBILE_MMS
                    || activeType == ConnectivityManager.TYPE_MOBILE_SUPL || activeType == ConnectivityManager.TYPE_MOBILE_DUN
                    || activeType == ConnectivityManager.TYPE_MOBILE_HIPRI;
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // The mobile network's extra info is its APN.
            if (mobile != null && mobile.getExtraInfo() != null) {
                cell.apns = new String[] { mobile.getExtraInfo() };
            }
            list.addElement(cell);
        }

        WifiManager wm = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {
            RequestOptions wifi = new RequestOptions();
            wifi.type = 2;
            WifiInfo info = wm.getConnectionInfo();
            String ssid = info != null ? info.getSSID() : null;
            // Since API 17 the SSID comes in double quotes.
            if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            wifi.name = ssid;
            wifi.active = activeType == ConnectivityManager.TYPE_WIFI;
            list.addElement(wifi);
        }

        NetworkInfo wimaxInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (wimaxInfo != null) {
            RequestOptions wimax = new RequestOptions();
            wimax.type = 3;
            wimax.name = wimaxInfo.getExtraInfo();
            wimax.roaming = wimaxInfo.isRoaming();
            wimax.active = activeType == ConnectivityManager.TYPE_WIMAX;
            list.addElement(wimax);
        }

        if (activeOnly) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!((RequestOptions) list.elementAt(i)).active) {
                    list.removeElementAt(i);
                }
            }
        }
        RequestOptions[] result = new RequestOptions[list.size()];
        list.copyInto(result);
        return result;
    }

    @Override
    public boolean[] checkPermissions(int[] codes) {
        boolean[] granted = new boolean[codes.length];
        for (int i = 0; i < codes.length; i++) {
            int index = codes[i] - 20;
            String permission = index >= 0 && index < PERMISSIONS.length ? PERMISSIONS[index] : null;
            granted[i] = permission != null
                    && this.activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * flagOut[0], when given, is set to whether the value could be read.
     */
    @Override
    public String identity(int type, boolean[] flagOut) {
        String value = null;
        TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            switch (type) {
            case 0:
                value = tm.getLine1Number();
                break;
            case 1:
                // The CDMA NAI has no public getter.
                value = (String) TelephonyManager.class.getMethod("getNai", (Class[]) null).invoke(tm, (Object[]) null);
                break;
            case 2: {
                // A CDMA phone's device id is its ESN (8 hex digits) or its MEID (14).
                String id = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? tm.getDeviceId() : null;
                value = id != null && id.length() == 8 ? id : null;
                break;
            }
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    value = tm.getMeid();
                } else {
                    String id = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? tm.getDeviceId() : null;
                    value = id != null && id.length() == 14 ? id : null;
                }
                break;
            case 4:
                value = tm.getSubscriberId();
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    value = tm.getImei();
                } else {
                    value = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? tm.getDeviceId() : null;
                }
                break;
            case 6:
                // The device PIN: Android's per-device id.
                value = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                break;
            case 8: {
                WifiManager wm = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                value = wm != null ? String.valueOf(wm.isWifiEnabled()) : null;
                break;
            }
            default:
                break;
            }
        } catch (SecurityException e) {
            // Reading the identity is not permitted.
            value = null;
        } catch (Exception e) {
            // The hidden getter is missing.
            value = null;
        }
        if (value != null && value.length() == 0) {
            value = null;
        }
        if (flagOut != null) {
            flagOut[0] = value != null;
        }
        return value;
    }

    /**
     * Makes the root view a text editor (or not) and shows or hides the input method.
     */
    @Override
    public void showKeyboard(final boolean show) {
        textInputEnabled = show;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view == null) {
                    view = activity.getWindow().getDecorView();
                }
                // The input method asks the view again whether it is a text editor.
                imm.restartInput(view);
                if (show) {
                    imm.showSoftInput(view, 0);
                } else {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public boolean isAirplaneMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(this.activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.System.getInt(this.activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Silent means the ringer does not ring: silent or vibrate only.
     */
    @Override
    public boolean isSilentMode() {
        AudioManager am = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    @Override
    public int batteryLevel() {
        Intent battery = this.activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null ? levelOf(battery) : -1;
    }

    @Override
    public int chargingState() {
        Intent battery = this.activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery != null
                ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                : BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            return -1;
        }
        return status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0;
    }

    /**
     * Registers a signal listener on the UI thread and waits up to SIGNAL_TIMEOUT ms for it to
     * report; then returns the last reported strength.
     */
    @Override
    public int signalLevel() {
        synchronized (this) {
            this.activity.runOnUiThread(new PhoneListenerStarter(this));
            try {
                wait(SIGNAL_TIMEOUT);
            } catch (InterruptedException e) {
            }
            return this.signalStrength;
        }
    }

    @Override
    public boolean openBrowser(String url) {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void vibrate(int ms) {
        Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    @Override
    public String path(int type) {
        switch (type) {
        case 10:
            return DeviceUtils.getExternalSdPath();
        case 11:
            return DeviceUtils.getStorageRoot(this.activity);
        default:
            return null;
        }
    }

    /**
     * Opens the upgrade url for download; with force the running app ends so that the upgrade can
     * replace it.
     */
    @Override
    public void upgrade(boolean force, String url) {
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        if (force) {
            this.activity.finish();
        }
    }

    @Override
    public boolean hasEhrpd() {
        TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && networkType(tm) == TelephonyManager.NETWORK_TYPE_EHRPD;
    }

    @Override
    public boolean hasLte() {
        TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && networkType(tm) == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /**
     * TV-out exists where the vendor TV_STATUS setting or the Dell HDMI manager exists, the two
     * that DeviceUtils switches.
     */
    @Override
    public boolean hasTvOut() {
        try {
            Settings.System.class.getField("TV_STATUS");
            return true;
        } catch (Exception e) {
        }
        try {
            Class.forName("com.dell.android.hdmi.HdmiManager");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isTvOutOn() {
        return DeviceUtils.isHdmiEnabled(this.activity);
    }

    // ---------------------------------------------------------------------
    // *** helpers
    // ---------------------------------------------------------------------

    /** The battery level in percent from a battery intent, or -1. */
    private static int levelOf(Intent battery) {
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    /** The current radio technology, or NETWORK_TYPE_UNKNOWN when it may not be read. */
    private static int networkType(TelephonyManager tm) {
        try {
            return tm.getNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /** gsm level: 0 GPRS, 1 EDGE, 2 UMTS, 3 HSDPA, 4 HSUPA, 5 HSPA, 6 LTE, -1 other. */
    private static int gsmLevel(int networkType) {
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return 0;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return 1;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return 2;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return 3;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return 4;
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return 5;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return 6;
        default:
            return -1;
        }
    }

    /** cdma level: 0 1XRTT, 1 EVDO rev 0, 2 EVDO rev A, 3 EVDO rev B, 4 eHRPD, 5 LTE, -1 other. */
    private static int cdmaLevel(int networkType) {
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return 0;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return 1;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return 2;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return 3;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return 4;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return 5;
        default:
            return -1;
        }
    }
}
