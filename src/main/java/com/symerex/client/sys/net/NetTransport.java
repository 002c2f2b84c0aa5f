/*
 * Puts Android connectivity checks in front of the plain socket, datagram and HTTP openers of
 * AndroidNetBase, and adds SMS sending and storage figures. Before any connection it checks the
 * interface the entry asks for, switching Wi-Fi on or off and waiting for the change if needed. It
 * then checks that a network is up, and for HTTP it checks the preferred APN and picks a proxy.
 * The constructor reads a device property into wapProfile, which applyProfile then sends as an
 * x-wap-profile header on every HTTP handle. The Handler is passed to each SmsConnection, which
 * does its sending on it.
 */
package com.symerex.client.sys.net;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.StatFs;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

import unnamed.CacheException;
import unnamed.DeviceUtils;
import unnamed.EntryRecord;
import unnamed.Invoker;
import unnamed.Output;
import unnamed.RecordWriter;

public class NetTransport extends AndroidNetBase {

    /**
     * Used for system services, broadcast receivers, the APN query and SMS connections.
     */
    Context context;
    /**
     * Null unless the device property was non-empty; applyProfile sends nothing while it is null.
     */
    private String wapProfile;
    
    private Handler handler;
      
    public NetTransport(Context context, Invoker scheduler, Handler handler) {
        super(scheduler);
        this.context = context;
        this.handler = handler;
        String profile = 
            DeviceUtils.getSprintProperty(
                                    context, 
                                    14);
        if (profile != null && !"".equals(profile)) {
            int pos = profile.lastIndexOf('/');
            wapProfile = profile.substring(0, pos) + "/latest";
            System.setProperty("x-wap-profile", wapProfile);
        }
    }  
    
    /**
     * Does nothing when apn is null. Otherwise it throws CacheException -4 unless apn equals the
     * apn column of the preferred-APN row.
     */
    protected static void checkApn(Context context, String apn) {
        if (apn != null) {
            String preferredApn = null;
            String[] columns = { "apn" };
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, columns, null, null, null);
            try {
                // An empty or failed query also ends here, as "APN Error", after the cursor is
                // closed.
                cursor.moveToFirst();
                preferredApn = cursor.getString(0);
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                throw new CacheException(-4, "APN Error");
            }
            try {
                if (!apn.equals(preferredApn)) {
                    throw new CacheException(-4, "APN mismatch");
                }
            } finally {
                // After the first try succeeds, the cursor is closed whether or not the names
                // match.
                cursor.close();
            }
        }
    }
  
    
    protected static boolean isNetworkAvailable(Context context) {
        boolean ok = false;
        ConnectivityManager cm = 
            (ConnectivityManager) context.getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null, and the method returns false.
        final NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            ok = (info.isConnected() || info.isAvailable());
        }
        return ok;
    }
  
    
    /**
     * A null entry or netInterface 0 accepts any interface. netInterface 1 waits for mobile and 2
     * for Wi-Fi. Any other value yields false.
     */
    public static boolean isInterfaceAvailable(
                                Context context, 
                                int timeout, 
                                EntryRecord er) {
        boolean ok = false;
        if (er == null || er.netInterface == 0) {
            ok = true;
        } else {
            switch (er.netInterface) {
                case 2:
                    ok = waitForInterface(context, timeout, false);
                    break;
                case 1:
                    ok = waitForInterface(context, timeout, true);
                    break;
            }
        }
        return ok;
    }    
   
    
    private static boolean waitForInterface(
                                    Context context, 
                                    int timeout, 
                                    final boolean cell) {
        boolean ok = true;
        // Any active network that is not Wi-Fi counts as "mobile", so have is always "wifi",
        // "mobile" or "unknown".
        WifiManager wm = (WifiManager) context.getSystemService("wifi");
        ConnectivityManager cm = 
            (ConnectivityManager) context.getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
        String want = cell ? "mobile" : "wifi";
        NetworkInfo ani = cm.getActiveNetworkInfo();
        String have = "unknown";
        if (null != ani) {
            have = "wifi".equalsIgnoreCase(ani.getTypeName().toLowerCase()) 
                    ? "wifi" : "mobile";
        }
        ok = want.equals(have);
        
        // The radio is switched only when the active network is not already the wanted kind.
        if (!ok) {
            
            // Wakes the waiting loop below whenever connectivity changes
            BroadcastReceiver br = new android.content.BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            // The receiver is registered before Wi-Fi is switched, so no connectivity change from
            // the switch is missed.
            context.registerReceiver(br, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            // Wi-Fi is turned off to push traffic onto mobile, and on to get Wi-Fi. It is left
            // that way after this method returns.
            wm.setWifiEnabled(!cell);
            long t0 = System.currentTimeMillis();
            synchronized (br) {
                
                // The timeout bounds total waiting time. With timeout 0, as openDatagram passes,
                // the loop never runs, and the result reflects only the network seen before the
                // switch.
                while (!want.equals(have) && (System.currentTimeMillis() - t0) < timeout) {
                    try {
                        NetworkInfo _ani = cm.getActiveNetworkInfo();
                        if (_ani != null) {
                            have = 
                                "wifi".equalsIgnoreCase(_ani.getTypeName()) 
                                ? "wifi" : "mobile";
                        } else {
                            have = "unknown";
                        }
                        if (!want.equals(have)) {
                            // Each wait ends after timeout ms or earlier on a connectivity
                            // broadcast. An interrupt is ignored, and the loop checks again.
                            br.wait(timeout);
                        }
                    } catch (InterruptedException e) {
                        
                    }
                }
                context.unregisterReceiver(br);
            }                
            ok = have.equals(want);            
        }
        return ok;
    }    
    
    
    @Override
    public final Output open(
                                String to, 
                                String text, 
                                RecordWriter listener) {
        // Sends text to the number to; sending starts on the handler.
        return new SmsConnection(context, to, text, listener, handler);
    }    
    
    
    @Override
    protected final Object openSocket(
                                String host, 
                                int port, 
                                int timeout, 
                                EntryRecord er) {
        // Both checks run before any connection attempt, and each failure has its own code: -6 for
        // the interface, -7 for no network.
        if (!isInterfaceAvailable(context, timeout, er)) {
            throw new CacheException(-6, "Requested interface not available");
        }
        if (!isNetworkAvailable(context)) {
            throw new CacheException(-7, "No network");
        }
        return super.openSocket(host, port, timeout, er);
    }    
    
    
    @Override
    protected final Object openDatagram(
                                    String host, 
                                    int port, 
                                    EntryRecord er) {
        // A timeout of 0 means a needed interface switch is started but not waited for.
        if (!isInterfaceAvailable(context, 0, er)) {
            throw new CacheException(-6, "Requested interface not available");
        }
        if (!isNetworkAvailable(context)) {
            throw new CacheException(-7, "No network");
        }
        return super.openDatagram(host, port, er);
    }    
    
    
    @Override
    protected final int getBufferSize() {
        return 0;
    }    
    
    
    @Override
    protected Object openHttp(
                                String url, 
                                boolean hasBody, 
                                String method, 
                                int timeout, 
                                EntryRecord er) throws java.io.IOException {
        try {
            final URL u = new URL(url);
            final HttpURLConnection conn;
            URLConnection c = null;
            String proxyHost = null;
            int proxyPort = 0;
            
            if (!isInterfaceAvailable(context, timeout, er)) {
                throw new CacheException(-6, "Requested interface not available");
            }
            if (!isNetworkAvailable(context)) {
                throw new CacheException(-7, "No network");
            }
            // The APN is compared only when the entry names one in apn.
            if (er != null && er.apn != null) {
                checkApn(context, er.apn);
            }
            
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Relies on an active network, which isNetworkAvailable has just confirmed.
            int type = cm.getActiveNetworkInfo().getType();
            boolean wlan = (type == ConnectivityManager.TYPE_WIFI);
            
            // A proxy is used on cellular unless mode 2, and on WLAN only in mode 1
            boolean useProxy = er == null
                    || (!wlan && er.proxyMode != 2)
                    || (wlan && er.proxyMode == 1);
            // With no entry a proxy is always tried. For example, er null on WLAN still goes
            // through the default proxy if one is set, while an entry with proxyMode 0 on WLAN
            // connects directly.
            if (useProxy) {
                if (er != null) {
                    proxyHost = er.proxyHost;
                    proxyPort = er.proxyPort;
                }
                // Entry values win; a null host or a port of 0 falls back to the system default.
                if (proxyHost == null) {
                    proxyHost = Proxy.getDefaultHost();
                }
                if (proxyPort == 0) {
                    proxyPort = Proxy.getDefaultPort();
                }
                // Proxy.getDefaultHost gives null and getDefaultPort gives -1 when no proxy is
                // set, and then the connection below goes direct.
                if (proxyHost != null && proxyPort >= 0) {
                    java.net.Proxy.Type pt = java.net.Proxy.Type.HTTP;
                    SocketAddress sa = new InetSocketAddress(proxyHost, proxyPort);
                    java.net.Proxy proxy = new java.net.Proxy(pt, sa);
                    c = u.openConnection(proxy);
                }
            }
            if (c == null) {
                c = u.openConnection();
            }
            conn = (HttpURLConnection) c;
            c.setDoInput(true);
            c.setDoOutput(hasBody);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            // The header is set here, before the caller connects, because request properties
            // cannot change after connecting.
            applyProfile(c);
            return conn;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    
    @Override
    public final long[] getFreeSpace() {
        // Slot 0 is free internal storage and slot 1 free external SD storage, in bytes. Slots 2
        // and 3 always stay -1, as do the first two when their lookup fails.
        long rs[] = new long[] { -1, -1, -1, -1 };
        try {            
            String path = DeviceUtils.getStorageRoot(context);
            StatFs stat = new StatFs(path);
            @SuppressWarnings("deprecation")
            int internalAvailClusters = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            int internalAvailClusterSize = stat.getBlockSize();
            // Casting one factor to long makes the product long: 1,000,000 blocks of 4096 bytes
            // give 4,096,000,000, beyond the int range.
            rs[0] =  internalAvailClusterSize * (long) internalAvailClusters; 
        }  catch (Exception x) {
            
        }
        try {
            String path = DeviceUtils.getExternalSdPath();
            StatFs stat = new StatFs(path);
            @SuppressWarnings("deprecation")
            int externalAvailClusters = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            int externalAvailClusterSize = stat.getBlockSize();
            rs[1] =  externalAvailClusterSize * (long) externalAvailClusters; 
        }  catch (Exception x) {
            
        }        
        return rs;
    }    
    
    
    protected final void applyProfile(Object c) {
        // Called from openHttp on each new connection.
        if (wapProfile != null && !"".equals(wapProfile)) {
            setHeader(c, "x-wap-profile", wapProfile);
        }
    }    
    
    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    
}
