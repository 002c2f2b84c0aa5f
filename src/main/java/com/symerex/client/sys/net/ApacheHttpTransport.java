/*
 * Carries out the transport's HTTP calls with the Apache HttpClient. openHttp chooses the request
 * class for the method, checks the interface and the network, applies proxy and timeout settings,
 * and wraps the request in an HttpRequestHolder; every later call gets that holder back as an
 * opaque Object. The calls go in order: setHeader and writeBody, then sendRequest, then
 * headerName/headerValue and openResponseStream, then onEndOfData or closeHttp. sendRequest runs
 * each request through a new DefaultHttpClient on one shared thread-safe connection pool.
 * closeHttp starts a RequestAbortTimer when the body was not read to its end.
 */
package com.symerex.client.sys.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import unnamed.ByteSlice;
import unnamed.CacheException;
import unnamed.EntryRecord;
import unnamed.Invoker;

// transport using apache.org http.client or android builtin

public final class ApacheHttpTransport extends NetTransport {
    /**
     * Shared by every client createClient returns. It is set together with connectionManager on
     * the first call.
     */
    private HttpParams params;
    /**
     * Null until the first createClient. It is package-private so ConnectionManagerShutdown can
     * shut the pool down.
     */
    ClientConnectionManager connectionManager;

    /**
     * Built on the first request that has no user-agent header, then reused for later requests.
     */
    private String userAgent;

    public ApacheHttpTransport(Context ctx, Invoker scheduler, Handler handler) {
        super(ctx, scheduler, handler);
    }

    /**
     * Synchronized so that concurrent first calls build only one pool and register only one
     * shutdown hook. Every call returns a fresh DefaultHttpClient over that shared pool and
     * params. The two schemes map bare http and https URLs to ports 80 and 443.
     */
    private synchronized HttpClient createClient() {
        if (this.connectionManager == null) {
            this.params = new BasicHttpParams();
            // With redirect and authentication handling off, HttpClient returns 3xx and 401/407
            // responses to the caller instead of following them.
            this.params.setBooleanParameter("http.protocol.handle-redirects", false);
            this.params.setBooleanParameter("http.protocol.handle-authentication", false);
            SchemeRegistry schemeReg = new SchemeRegistry();
            schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            this.connectionManager = new ThreadSafeClientConnManager(this.params, schemeReg);
            // Registered once, alongside the manager, so the pool can be shut down through the
            // scheduler.
            this.scheduler.addShutdownHook(new ConnectionManagerShutdown(this), null, null);
        }
        return new DefaultHttpClient(this.connectionManager, this.params);
    }

    /**
     * The application label is resolved through a fresh Resources with the US locale, so the label
     * text does not change with the device language. If getPackageInfo throws, both name and
     * version stay "unknown". If only getApplicationInfo throws, the version already read is kept.
     */
    private String buildUserAgent() {
        String containerName;
        String containerVersion = "unknown";
        try {
            PackageManager pkgManager = this.context.getPackageManager();
            String pkgName = this.context.getPackageName();
            containerVersion = pkgManager.getPackageInfo(pkgName, 0).versionName;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setToDefaults();
            Configuration localeConfig = new Configuration();
            localeConfig.setToDefaults();
            localeConfig.locale = Locale.US;
            containerName = new Resources(this.context.getAssets(), displayMetrics, localeConfig).getString(pkgManager.getApplicationInfo(pkgName, 0).labelRes);
        } catch (PackageManager.NameNotFoundException nameNotFoundEx) {
            nameNotFoundEx.printStackTrace();
            containerName = "unknown";
        }
        String oemName = "";
        try {
            // MANUFACTURER is read by reflection. Any listed exception leaves oemName as "", so
            // the manufacturer and its "; " separator are both left out.
            Field manufacturerField = Build.class.getField("MANUFACTURER");
            if (manufacturerField != null) {
                oemName = (String) manufacturerField.get(null);
                oemName = oemName != null ? oemName + "; " : oemName;
            }
        } catch (SecurityException | NoSuchFieldException
                | IllegalArgumentException | IllegalAccessException | ClassCastException ignored) {
        }
        return containerName + "/" + containerVersion + " (Android; Linux; " + Build.BRAND + "; " + oemName + Build.MODEL + "; " + Build.VERSION.RELEASE + "/" + Build.ID + ")";
    }

    /**
     * The method name is matched exactly and is case-sensitive, so "get" or null throws
     * IllegalArgumentException. Checks run in order: a failed isInterfaceAvailable gives
     * CacheException -6, and a failed isNetworkAvailable then gives -7.
     */
    @Override
    protected final Object openHttp(String address, boolean hasBody, String httpMethod, int connectionTimeout, EntryRecord httpOpts) throws IOException {
        HttpUriRequest request;
        URL mUrl;
        int networkType;
        if ("GET".equals(httpMethod)) {
            request = new HttpGet(address);
        } else if ("POST".equals(httpMethod)) {
            request = new HttpPost(address);
        } else if ("PUT".equals(httpMethod)) {
            request = new HttpPut(address);
        } else if ("DELETE".equals(httpMethod)) {
            request = new HttpDelete(address);
        } else if ("HEAD".equals(httpMethod)) {
            request = new HttpHead(address);
        } else if ("TRACE".equals(httpMethod)) {
            request = new HttpTrace(address);
        } else if ("OPTIONS".equals(httpMethod)) {
            request = new HttpOptions(address);
        } else {
            throw new IllegalArgumentException("Unsupported HTTP method");
        }
        HttpRequestHolder holder = new HttpRequestHolder(request);
        // A malformed address throws MalformedURLException, an IOException, at this point, before
        // any network check.
        mUrl = new URL(address);
        mUrl.getHost();
        if (isInterfaceAvailable(this.context, connectionTimeout, httpOpts)) {
            if (isNetworkAvailable(this.context)) {
                // checkApn runs only when options are given and carry an APN.
                if (!(httpOpts == null || httpOpts.apn == null)) {
                    checkApn(this.context, httpOpts.apn);
                }
                // networkType is 1 on Wi-Fi and 0 on any other active network type.
                if (((ConnectivityManager) this.context.getSystemService("connectivity")).getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = 1;
                } else {
                    networkType = 0;
                }
                // A proxy is used when there are no options, on a non-Wi-Fi network unless
                // proxyMode is 2, or on Wi-Fi only when proxyMode is 1.
                if (httpOpts == null || (networkType == 0 && httpOpts.proxyMode != 2) || (networkType != 0 && httpOpts.proxyMode == 1)) {
                    String proxyHost;
                    int proxyPort;
                    if (httpOpts == null || httpOpts.proxyHost == null) {
                        // Proxy host comes from proxyHost if set, otherwise the system default.
                        // Proxy port comes from proxyPort if non-zero, otherwise the system default.
                        proxyHost = Proxy.getDefaultHost();
                    } else {
                        proxyHost = httpOpts.proxyHost;
                    }
                    if (httpOpts == null || httpOpts.proxyPort == 0) {
                        proxyPort = Proxy.getDefaultPort();
                    } else {
                        proxyPort = httpOpts.proxyPort;
                    }
                    // The proxy is set only when a host exists and the port is not negative. It is
                    // spoken to in plain HTTP; an https request goes through it in a CONNECT tunnel.
                    if (proxyHost != null && proxyPort >= 0) {
                        request.getParams().setParameter("http.route.default-proxy", new HttpHost(proxyHost, proxyPort, "http"));
                    }
                }
                // These per-request params repeat the client-level redirect and authentication
                // settings. Both the connect timeout and the socket read timeout get the same
                // connectionTimeout in milliseconds, and the socket buffer is 8192 bytes.
                HttpParams reqParams = request.getParams();
                reqParams.setBooleanParameter("http.protocol.handle-redirects", false);
                reqParams.setBooleanParameter("http.protocol.handle-authentication", false);
                reqParams.setIntParameter("http.connection.timeout", connectionTimeout);
                reqParams.setIntParameter("http.socket.timeout", connectionTimeout);
                reqParams.setIntParameter("http.socket.buffer-size", 8192);
                applyProfile(holder);
                return holder;
            }
            // The two failures are told apart by code: -7 means no network, and -6 (below) means
            // the requested interface is not available.
            throw new CacheException(-7, "No network");
        }
        throw new CacheException(-6, "Requested interface not available");
    }

    /**
     * Valid only after sendRequest has filled headers. An index past the end returns null, which
     * ends header enumeration.
     */
    @Override
    protected final String headerName(Object httpInfo, int index) {
        Header[] headers = ((HttpRequestHolder) httpInfo).headers;
        return index < headers.length ? headers[index].getName() : null;
    }

    /**
     * removeHeaders clears every header with that name first, so the value replaces earlier
     * duplicates instead of sitting beside them. This only has an effect before sendRequest.
     */
    @Override
    protected final void setHeader(Object connRef, String name, String value) {
        HttpUriRequest request = ((HttpRequestHolder) connRef).request;
        request.removeHeaders(name);
        request.setHeader(name, value);
    }

    /**
     * The body is used only for request types that carry an entity (POST and PUT here). For the
     * other methods it is left off the request. A sub-range is copied into an exact-size array:
     * data of length 100 with offset 10 and length 50 copies bytes 10 through 59. An offset of 0
     * with a length of 100 uses the array as it is.
     */
    @Override
    protected final void writeBody(Object conn, ByteSlice httpContent) {
        HttpRequestHolder holder = (HttpRequestHolder) conn;
        if (holder.request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) holder.request;
            int dataSize = httpContent.length;
            byte[] httpData = httpContent.data;
            if (httpContent.offset > 0 || dataSize < httpData.length) {
                byte[] trimmed = new byte[dataSize];
                System.arraycopy(httpContent.data, httpContent.offset, trimmed, 0, dataSize);
                httpData = trimmed;
            }
            request.setEntity(new ByteArrayEntity(httpData));
        }
    }

    /**
     * Reads from the header array that sendRequest stored, at the same index as headerName, so a
     * name and its value come from the same header.
     */
    @Override
    protected final String headerValue(Object handle, int index) {
        Header[] responseHeaders = ((HttpRequestHolder) handle).headers;
        if (index < responseHeaders.length) {
            return responseHeaders[index].getValue();
        }
        return null;
    }

    /**
     * Blocks until the status line and headers arrive. The response, its header array and its
     * entity are stored on the holder for the header, stream and close calls that follow. The
     * returned value is the numeric status code.
     */
    @Override
    protected final int sendRequest(Object httpQuery) throws IOException {
        HttpUriRequest request = ((HttpRequestHolder) httpQuery).request;
        // HttpClient header lookup ignores case, so a "User-Agent" header set by the caller is
        // kept and no default is added.
        if (request.getFirstHeader("user-agent") == null) {
            if (this.userAgent == null) {
                this.userAgent = buildUserAgent();
            }
            request.setHeader("user-agent", this.userAgent);
        }
        ((HttpRequestHolder) httpQuery).response = createClient().execute(request);
        StatusLine statusLine = ((HttpRequestHolder) httpQuery).response.getStatusLine();
        ((HttpRequestHolder) httpQuery).headers = ((HttpRequestHolder) httpQuery).response.getAllHeaders();
        ((HttpRequestHolder) httpQuery).entity = ((HttpRequestHolder) httpQuery).response.getEntity();
        // A response with no entity has nothing to drain, so it is marked consumed and
        // closeHttp will not schedule an abort.
        if (((HttpRequestHolder) httpQuery).entity == null) {
            synchronized (this) {
                ((HttpRequestHolder) httpQuery).consumed = true;
            }
        }
        return statusLine.getStatusCode();
    }

    /**
     * Returns null when the response has no entity, and NetSocket then reports the end of data
     * without reading.
     */
    @Override
    protected final InputStream openResponseStream(Object handle) throws IOException {
        HttpEntity entity = ((HttpRequestHolder) handle).entity;
        if (entity != null) {
            return entity.getContent();
        }
        return null;
    }

    /**
     * If onEndOfData has not marked the holder consumed, a RequestAbortTimer thread gives the
     * request a short grace period and then aborts it, which frees its pooled connection.
     */
    @Override
    protected final void closeHttp(Object connection) {
        HttpRequestHolder connHolder = (HttpRequestHolder) connection;

        synchronized (connHolder) {
            if (!connHolder.consumed) {
                new RequestAbortTimer(this, connHolder).start();
            }
        }
    }

    /**
     * The holder is marked consumed before its remaining content is consumed, so a pending abort
     * timer that checks after this point skips the abort. Errors while consuming are ignored, and
     * the base class always gets the call.
     */
    @Override
    protected final void onEndOfData(Object handle) {
        if (handle instanceof HttpRequestHolder) {
            HttpRequestHolder holder = (HttpRequestHolder) handle;
            synchronized (holder) {
                holder.consumed = true;
            }
            if (holder.entity != null) {
                try {
                    holder.entity.consumeContent();
                } catch (IOException ioEx) {
                }
            }
        }
        super.onEndOfData(handle);
    }
}
