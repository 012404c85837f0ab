/*
 * Runs one HTTP GET or POST on a background task through Apache HttpClient, with an optional
 * response cache, cookies kept in SharedPreferences and a guid sent as a cookie. Callers must call
 * setRequest first, then may call setCacheMode, setPostBody, addHeader and setListener before
 * starting the task. doInBackground checks the cache, then the active network, builds a client,
 * assembles the cookie, picks a proxy, applies headers and body, executes, reads the body and
 * reports one result to the listener. The user agent string and the group token map are static, so
 * every instance shares them.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import app.util.StoragePaths;

/**
 * 基于HttpClient的后台网络请求，支持GET/POST、缓存、cookie及m_guid。
 * <p>
 * 使用方式：构造后调用setRequest设置url及请求类型，按需设置缓存方式、请求体、请求头和监听器，
 * 然后执行，结果通过ResponseListener回调。
 */
public abstract class HttpHandler extends
        BackgroundTask<Object, Integer, Object> {

    /**
     * 定义请求类型
     *
     * <p>
     * Description: 定义请求类型
     */
    public enum RequestType {
        /**
         * GET方式请求
         */
        GET,
        /**
         * POST方式请求
         */
        POST;

        /**
         * Description: 获取所有请求类型
         *
         * @return RequestType[] {@link RequestType}
         */
        public static RequestType[] getAll() {
            // values() already returns a fresh array, so callers may change the returned array
            // without affecting the enum.
            return RequestType.values().clone();
        }
    }

    /**
     * 缓存方式
     */
    public enum CacheMode {
        /**
         * The cache key changes once per calendar month, and setCacheMode stores these responses
         * through ResponseCache.openMonthly in its own directory.
         */
        ONE_MONTH,
        ONE_HOUR,
        ONE_DAY,
        /**
         * formatCacheUrl treats TODAY exactly like ONE_DAY, using the day format for the key.
         */
        TODAY,
        /**
         * setCacheMode turns useCache off for this mode, so nothing is read from or written to the
         * cache.
         */
        NOCACHE;

        /**
         * 获取所有缓存方式
         *
         * @return CacheMode[] {@link CacheMode}
         */
        public static CacheMode[] getAll() {
            return CacheMode.values().clone();
        }
    }

    /**
     * HTTP请求结果回调Listener
     * <p>
     * Description: HTTP请求结果回调Listener
     */
    public interface ResponseListener {
        /**
         * HTTP回调接口，用于返回状态码、请求信息及请求数据流
         *
         * @param state     请求返回状态
         * @param message   状态码信息
         * @param data      请求返回的数据流
         */
        void onResponse(int state, String message, byte[] data);
    }

    /**
     * Kept for the package manager, the telephony service, cookie preferences, the cache directory
     * and the guid lookup.
     */
    private Context context;

    /**
     * 设置默认超时为10秒
     */
    private int timeout = 10 * 1000;
    /**
     * Set only by setRequest with line breaks removed; its prefix decides which client
     * createHttpClient builds.
     */
    private String url;
    private RequestType requestType;
    /**
     * If setCacheMode was never called this is null, and the switch in formatCacheUrl throws
     * inside its try, so the key is just the URL plus "?".
     */
    private CacheMode cacheMode;
    /**
     * Receives exactly one callback per run: a cache hit, no network, or the final result.
     */
    private HttpHandler.ResponseListener listener;

    /**
     * Sent as the raw POST body when buildEntity yields no entity.
     */
    private byte[] postBody; // 解决使用JSON传递参数时所做的处理

    /**
     * Checked only before the final callback; the cache-hit and no-network callbacks ignore it.
     */
    private boolean canceled = false;

    private String proxyHost;

    private int proxyPort = -1;

    /**
     * True for every mode except NOCACHE; both this and a non-null cache are needed before the
     * cache is used.
     */
    private boolean useCache; // 是否使用缓存

    /**
     * Stays null when getCachePath fails, which quietly disables caching.
     */
    private ResponseCache cache;

    private static SimpleDateFormat dayFormat;

    private static SimpleDateFormat hourFormat;

    private static SimpleDateFormat monthFormat;

    static {
        // The patterns set how long a key stays the same: yyyyMMddHH gives ten digits that change
        // every hour, yyyyMMdd eight that change daily, and yyyyMM six that change monthly.
        dayFormat = new SimpleDateFormat("yyyyMMdd");
        hourFormat = new SimpleDateFormat("yyyyMMddHH");
        monthFormat = new SimpleDateFormat("yyyyMM");
    }

    /**
     * Loaded lazily by getCookies or saveCookies, whichever runs first.
     */
    private SharedPreferences cookiePrefs;

    /**
     * When true, applyHeaders advertises gzip and deflate; doInBackground only unpacks gzip.
     */
    private boolean gzipEnabled = true;
    /**
     * Set to false after the first failed lookup, so getGuid never retries the reflective call on
     * this instance.
     */
    private boolean guidEnabled = true;

    private ConnectivityHelper networkHelper;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    /**
     * Extra headers for one run; doInBackground clears them after the network request.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * Built once per process on first use and reused by every instance.
     */
    private static StringBuffer userAgent = null;

    /**
     * Value of the cookie header: stored cookies followed by m_guid.
     */
    private String cookie;

    private String guid;

    /**
     * The url passed here goes only to the superclass; the url field stays null until setRequest
     * is called.
     */
    public HttpHandler(String url, Context context) {
        super(url);
        this.context = context;
        networkHelper = ConnectivityHelper.getInstance(context);
        connectivityManager = networkHelper.getConnectivityManager();
        proxyHost = null;
        telephonyManager = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    private DefaultHttpClient createHttpClient() {
        if (url.startsWith("http://")) {
            return new DefaultHttpClient();

        } else if (url.startsWith("https://")) {
            HttpParams params = new BasicHttpParams();

            // 设置一些基本参数
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);

            // 超时设置
            ConnManagerParams.setTimeout(params, 1000);

            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);

            // 设置我们的HttpClient支持HTTP和HTTPS两种模式
            SchemeRegistry schReg = new SchemeRegistry();

            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            // A failure to get the SSL factory is only logged; the client is still returned
            // without an https scheme.
            try {
                SocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                schReg.register(new Scheme("https", sslFactory, 443));
            } catch (Exception e) {
                DexLog.log(HttpHandler.class.getSimpleName(),
                        "--getHttpClient method exception--", e);
            }

            // 使用线程安全的连接管理器
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    params, schReg);

            DefaultHttpClient client = new DefaultHttpClient(conMgr, params);

            return client;
        }
        return new DefaultHttpClient();

    }

    /**
     * The string has the form Android_<label>_<version>;<device id>;<sim
     * serial>;<brand>;<model>;<sdk>;OTA:V1.0.0. A null part is appended as the text "null". If an
     * exception stops it midway, the partial buffer stays cached, because userAgent is no longer
     * null.
     */
    private final String buildUserAgent() {
        if (userAgent == null) {
            try {
                userAgent = new StringBuffer();
                userAgent.append("Android").append("_");
                userAgent.append(getAppName()).append("_");
                userAgent.append(getAppVersion()).append(";");// 版本
                userAgent.append(telephonyManager.getDeviceId()).append(";");// DIU

                userAgent.append(telephonyManager.getSimSerialNumber())
                        .append(";");
                userAgent.append(Build.BRAND).append(";");// 设备系列品牌名称

                userAgent.append(Build.MODEL).append(";");// 设备型号
                userAgent.append(Build.VERSION.SDK)
                        .append(";");// android版本号
                userAgent.append("OTA:V1.0.0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (userAgent.toString());
    }

    /**
     * Returns null when the package lookup fails; that null then becomes the Version header value.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private String getAppName() {
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appinfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo;

            // The label is URL-encoded so spaces and non-ASCII characters fit into the agent
            // string; for example "My App" becomes "My+App".
            return URLEncoder.encode(appinfo.loadLabel(pm).toString(), "utf-8");
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Maps a group name to its newest token and is shared by all instances, so a request in one
     * handler can silence a listener in another.
     */
    private static HashMap<String, Integer> groupTokens;
    static {
        groupTokens = new HashMap<String, Integer>();
    }

    /**
     * Forwards a response only when its token still equals the group's current token. For example,
     * if requests took tokens 0 and then 1, a late reply for token 0 is dropped and only the reply
     * for token 1 reaches the delegate.
     */
    public class GroupListener implements HttpHandler.ResponseListener {

        /**
         * Used only to name the handler in the log line.
         */
        private HttpHandler outer = HttpHandler.this;

        private String group;

        private int token;

        private ResponseListener delegate;

        public GroupListener(String group, int token,
                             ResponseListener delegate) {
            this.group = group;
            this.token = token;
            this.delegate = delegate;
        }

        @Override
        public final void onResponse(int state, String message, byte[] data) {
            Integer globalToken = HttpHandler.getGroupTokens()
                    .get(group);
            DexLog.log(HttpHandler.class.getSimpleName(),
                    "obj=" + outer + "--->> token=" + token + ",globalToken="
                            + globalToken + ",group=" + group);
            if (token == globalToken) {
                delegate.onResponse(state, message, data);
            }
        }

    }

    /**
     * Description: 获取组信息
     *
     * @return HashMap<String, Integer> {@link HashMap<String,Integer>}
     */
    public static HashMap<String, Integer> getGroupTokens() {
        return groupTokens;
    }

    /**
     * Description: 按组执行请求
     * <p>查看GroupListener说明</p>
     */
    public final void executeInGroup() {
        DexLog.log(HttpHandler.class.getSimpleName(),
                " -->> group=" + null);
        if (!TextUtils.isEmpty(null) && listener != null) {
            int token;
            // A group not yet in the map starts at token 0; otherwise the stored token plus one is
            // used, so a stored 3 gives 4.
            token = groupTokens.get(null) == null ? 0 : groupTokens
                    .get(null) + 1;
            DexLog.log(HttpHandler.class.getSimpleName(),
                    "修改后 -->> token=" + token);
            this.listener = new GroupListener(null, token, listener);
            groupTokens.put(null, token);
        }
        // Starts the background task; doInBackground then does all the work.
        super.execute(url);
    }

    /**
     * 是后台请求
     *
     * @param arg0 参数，但并不用
     * @return 返回空
     */
    @Override
    public final Object doInBackground(Object... arg0) {
        // Enforces the precondition that setRequest ran before the task started.
        if (url == null || requestType == null) {
            throw new NullPointerException(
                    "Must call HttpHandler.setRequest(String url, HttpRequestType requestType). "
                            + "url=" + url + "; HttpRequestType=" + requestType);
        }
        int httpCode = 0;
        String responseMsg = "";
        byte[] resultData = null;
        DefaultHttpClient httpClient = null;
        InputStream instream = null;

        // The start time in milliseconds, used only to tie together the log lines of one run.
        String requestID = String.valueOf(System.currentTimeMillis());
        DexLog.log(HttpHandler.class.getSimpleName(),
                "requestID===" + requestID + "---->> URL=" + url);

        // Computed once so that the cache lookup here and the cache put at the end use the same
        // key.
        String formatUrl = formatCacheUrl(url);

        // A cache hit answers with 200 and returns at once, with no network access, headers or
        // cookies.
        if (useCache && cache != null) {
            byte[] data = (byte[]) cache.get(formatUrl);
            // An empty cached array counts as a miss and the request goes to the network.
            if (listener != null && data != null && data.length > 0) {
                listener.onResponse(HttpURLConnection.HTTP_OK,
                        "Http catch 200 OK.", data);
                return null;
            }
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network the listener gets 503 and the run ends before any client is
        // created.
        if (networkInfo == null) {
            if(listener != null){
                DexLog.log(HttpHandler.class.getSimpleName(),
                        "==========503===============networkInfo == null=========Network======Close==========");
                listener.onResponse(HttpURLConnection.HTTP_UNAVAILABLE,
                        "Network Close", null);
                return null;
            }

        }
        // A new client is built on every run, and its connection manager is shut down in the
        // finally below.
        httpClient = createHttpClient();
        HttpRequestBase request = null;
        switch (requestType) {
            case GET:
                request = new HttpGet(url);
                break;
            case POST:
                request = new HttpPost(url);
                break;
            default:
                break;
        }

        // The guid is looked up once and kept in the field for later runs of the same instance.
        if (TextUtils.isEmpty(guid)) {
            guid = getGuid(context);

        }
        // With no stored cookies the value is just "m_guid=" plus the guid; otherwise the guid is
        // appended after the stored cookies, separated by ";".
        if (!TextUtils.isEmpty(guid)) {
            cookie = getCookies(context, httpClient);
            if (!TextUtils.isEmpty(cookie)) {
                cookie += ";m_guid=" + guid;
            } else {
                cookie = "m_guid=" + guid;
            }

        }

        try {
            String mHost = null;
            if (!TextUtils.isEmpty(mHost) && proxyPort > 0) {
                DexLog.log(
                        HttpHandler.class.getSimpleName(),
                        "--setProxy method--mHost=" + mHost + " mPort="
                                + proxyPort);
                HttpHost proxy = new HttpHost(mHost, proxyPort, "http");
                httpClient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // APN网络
                DexLog.log(HttpHandler.class.getSimpleName(),
                        "net -->> mobile");
                // On mobile data the system's default proxy is used; a port of -1 means none is
                // set and 80 is taken instead.
                String host = Proxy.getDefaultHost();
                int port = Proxy.getDefaultPort();
                port = port == -1 ? 80 : port;

                if (host != null) {
                    HttpHost proxy = new HttpHost(host, port, "http");
                    httpClient.getParams().setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, proxy);
                } else {
                    // Without a default proxy host any earlier proxy parameter is removed, so the
                    // request goes direct. On other network types no proxy is set, and exceptions
                    // here are only logged.
                    httpClient.getParams().removeParameter(
                            ConnRoutePNames.DEFAULT_PROXY);
                }
            } else {
            }
        } catch (Exception e) {
            DexLog.log(HttpHandler.class.getSimpleName(),
                    "--setProxy method exception--", e);
        }
        // Must run after the cookie is built, because applyHeaders copies it into the request.
        applyHeaders(request);
        // 请求httpClient
        HttpResponse response = null;
        HttpEntity httpEntity = null;

        // The chunk size for reading the body; it does not limit the body size.
        int len = 2048;

        try {
            // Cookies are saved before the status is read, so Set-Cookie from any status, errors
            // included, replaces the stored cookies.
            response = httpClient.execute(request);
            checkDate(response);
            saveCookies(context, response);
            httpCode = response.getStatusLine().getStatusCode();
            responseMsg = response.getStatusLine().toString();
            // 读取返回数据的大小和编码
            String contentEncoding = null;
            try {
                httpEntity = response.getEntity();
                len = 0;
                if (httpEntity != null) {
                    // The length is -1 when unknown, as with chunked bodies, and a length too
                    // large for int turns negative in the cast; both cases fall back to 2048.
                    len = (int) httpEntity.getContentLength();

                    Header header = httpEntity.getContentEncoding();

                    contentEncoding = header != null ? header.getValue() : null;

                }

                // A declared length of 0 is kept, so the read buffer is empty, the first read
                // returns 0, the loop ends and the body is an empty array.
                if (len < 0) {
                    len = 2048;
                }// 拿不到返回数据大小时使用默认缓冲大小
            } catch (Exception e) {
                DexLog.log(HttpHandler.class.getSimpleName(), "obj=" + this
                        + "---RequestID=" + requestID
                        + ",response entity err -->> ", e);
                if (len <= 0) {
                    len = 2048;
                }// 拿不到返回数据大小时使用默认缓冲大小
            }

            // 开始真正接收数据
            ByteArrayOutputStream out = null;
            try {
                // The header is matched by substring, so a value such as "x-gzip" also selects the
                // GZIP stream.
                boolean isGZipStream = contentEncoding != null
                        && contentEncoding.contains("gzip");

                out = new ByteArrayOutputStream();
                instream = isGZipStream ? new GZIPInputStream(response
                        .getEntity().getContent()) : response.getEntity()
                        .getContent();
                byte[] tmp = new byte[len];
                int  off = 0;
                // Reads until read returns -1 (or 0) and writes only the bytes read in each pass,
                // so any body size is collected.
                while((off = instream.read(tmp)) > 0){
                        out.write(tmp,0,off);
                }
                resultData = out.toByteArray();

            } catch (Exception e) {
                // A failure while reading drops the status code and reports 202 with the exception
                // text; resultData stays null, so nothing is cached.
                responseMsg = e.toString();
                // the body did not arrive whole: a failed request, as below
                httpCode = HttpURLConnection.HTTP_ACCEPTED;
                DexLog.log(HttpHandler.class.getSimpleName(), "obj=" + this
                        + "---RequestID=" + requestID
                        + "--doInBackground method exception--", e);

            } finally {
                try {
                    // Close failures are ignored; a null stream only raises an exception that is
                    // caught here.
                    out.close();
                } catch (Exception e) {
                }
                try {
                    instream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            DexLog.log("RequestID=" + requestID
                    + " -->> (null != httpHandlerListener)==" + (null != listener));
            DexLog.log(HttpHandler.class.getSimpleName(), "obj=" + this
                    + "---RequestID=" + requestID
                    + " -->> ", e);
            responseMsg = e.toString();
            httpCode = HttpURLConnection.HTTP_ACCEPTED; // 202 表示请求失败，无法连接到服务器
            // Aborting releases the connection held by a failed execute.
            request.abort();
        } finally {
            // Runs on success and on failure, closing the pooled connections of this run's client.
            httpClient.getConnectionManager().shutdown();

        }
        DexLog.log("obj=" + this
                + "---RequestID=" + requestID + ",go go");

        // Extra headers last for one request; a cache hit returns before this line, so they carry
        // over to the next run.
        headers.clear();
        // 保存缓冲
        if (useCache && cache != null && resultData != null
                && resultData.length > 0 && httpCode == HttpURLConnection.HTTP_OK) {
            // Only a non-empty 200 body is stored, under the time-bucketed key, so the next run in
            // the same hour, day or month hits the cache.
            cache.put(formatUrl, resultData);
        }

        // A cancelled task still finishes the request; only this final callback is skipped.
        if (!canceled && listener != null) {
            listener.onResponse(httpCode, responseMsg, resultData);
        }
        return null;
    }

    @Override
    public final void onCancelled() {
        // Sets the flag read at the end of doInBackground; it does not stop a request already
        // running.
        canceled = true;
        super.onCancelled();
    }

    /**
     * All instances share this preferences file, so cookies persist across handlers and app
     * restarts.
     */
    private static SharedPreferences getCookiePrefs(Context context) {
        return context.getSharedPreferences("sp_net_cookie",
                Context.MODE_PRIVATE);
    }

    /**
     * Used only for POST requests, and only when buildEntity returns no entity.
     */
    public final void setPostBody(byte[] body) {
        postBody = body;
    }

    /**
     * Null keys or values are ignored. Entries are added with addHeader, so a name that
     * applyHeaders also sets, such as User-Agent, is sent twice.
     */
    public final void addHeader(String key, String value) {
        if (headers != null && key != null && value != null) {
            headers.put(key, value);
        }
    }

    /**
     * Replaces the request parameters with per-request timeouts, sets the fixed headers, the
     * cookie and the extra headers, and attaches a body for POST.
     */
    private void applyHeaders(HttpRequestBase request) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        request.setParams(httpParameters);

        request.addHeader("maptag", "mapbar");
        if (gzipEnabled) {
            // setHeader replaces any existing value, while the other fixed headers below are
            // appended with addHeader.
            request.setHeader("Accept-Encoding",
                    "gzip, deflate");
        }
        request.addHeader("Version", getAppVersion());
        request.addHeader("IMEI", telephonyManager.getDeviceId());

        String userAgent = buildUserAgent();
        request.setHeader("User-Agent",
                userAgent);
        // The same agent string goes out a second time under this header name.
        request.addHeader("s_n", userAgent);
        // for g cookie
        if (!TextUtils.isEmpty(guid)) {
            request.setHeader("cookie", cookie);
            request.addHeader("mck", "m_guid=" + guid);
        }

        // Extra headers go last, after all defaults.
        for (String key : headers.keySet()) {
            request.addHeader(key, headers.get(key));
        }
        request.getAllHeaders();

        // A POST body comes from buildEntity when it returns an entity; otherwise postBody is sent
        // as raw bytes. With neither, the POST has no body.
        if (requestType.equals(RequestType.POST)) {
            HttpEntity httpEntity = buildEntity(null, null);
            if (httpEntity != null) {
                // Multipart entities carry their own Content-Type with a boundary. For other
                // bodies JSON is set only when the caller did not already add a Content-Type.
                if (!(httpEntity instanceof MultipartEntity)
                        && request.getFirstHeader(HTTP.CONTENT_TYPE) == null) {
                    request.setHeader(
                            HTTP.CONTENT_TYPE,
                            "application/json;charset=UTF-8");
                }

                ((HttpPost) request).setEntity(httpEntity);
            } else if (postBody != null) {
                if (request.getFirstHeader(HTTP.CONTENT_TYPE) == null) {
                    request.setHeader(
                            HTTP.CONTENT_TYPE,
                            "application/json;charset=UTF-8");
                }
                HttpEntity entity = new ByteArrayEntity(postBody);
                ((HttpPost) request).setEntity(entity);
            }
        }
    }

    private String formatCacheUrl(String urlString) {
        StringBuilder builder = StoragePaths.newBuilder(urlString);
        try {
            // 处理缓存，按缓存方式追加时间参数
            if (url.indexOf("?") < 0) {
                builder.append("?");
            }
            switch (cacheMode) {
                case TODAY:
                case ONE_DAY:
                    builder.append("&ct=");
                    builder.append(dayFormat.format(System.currentTimeMillis()));
                    break;
                case ONE_HOUR:
                    builder.append("&ct=");
                    builder.append(hourFormat
                            .format(System.currentTimeMillis()));
                    break;
                case ONE_MONTH:
                    builder.append("&ct=");
                    builder.append(monthFormat.format(System
                            .currentTimeMillis()));
                    break;
                case NOCACHE:
                    builder.append("&ct=");
                    builder.append(System.currentTimeMillis() + Math.random());
                    break;
            }

        } catch (Exception e) {
            DexLog.log(HttpHandler.class.getSimpleName(),
                    "--formatCacheUrl method exception--", e);
        }
        return builder.toString();
    }

    /**
     * Returns a directory under the app cache dir, replacing a plain file of the same name with a
     * directory. Returns null only if an exception is thrown; the results of mkdirs and delete are
     * not checked.
     */
    private static File getCachePath(Context context, String key) {
        File dir = null;
        try {
            dir = new File(context.getCacheDir(), key);
            if (!dir.exists()) {
                dir.mkdirs();
            } else {
                if (!dir.isDirectory()) {
                    dir.delete();
                    dir.mkdirs();
                }
            }
        } catch (Exception e) {
            DexLog.log(HttpHandler.class.getSimpleName(),
                    "--getCachePath method exception--", e);
            return null;
        }
        return dir;
    }

    /**
     * File parts make a browser-compatible multipart entity, and string parameters are added to it
     * as text parts. With string parameters alone a UTF-8 URL-encoded form is built. With neither
     * it returns null.
     */
    private static HttpEntity buildEntity(HashMap<String, String> entityParams,
                                          HashMap<String, ContentBody> fileParts) {
        MultipartEntity multipartEntity = null;
        HttpEntity httpEntity = null;
        if (fileParts != null && fileParts.size() > 0) {
            multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            httpEntity = multipartEntity;
            for (Iterator<Map.Entry<String, ContentBody>> it = fileParts
                    .entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, ContentBody> entry = it.next();
                String name = entry.getKey();
                ContentBody value = entry.getValue();
                DexLog.log(HttpHandler.class.getSimpleName(),
                        " -->> post file parameter：name=" + name + ",value="
                                + value);
                multipartEntity.addPart(name, value);
            }
        }

        if (entityParams != null && entityParams.size() > 0) {
            if (multipartEntity != null) {
                for (Iterator<Map.Entry<String, String>> it = entityParams
                        .entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    String name;
                    String value;
                    try {
                        name = entry.getKey();
                        value = entry.getValue();

                        DexLog.log(HttpHandler.class.getSimpleName(),
                                " -->> post parameter：name=" + name + ",value="
                                        + value);
                        // A value whose encoding fails is logged and skipped; the other parts are
                        // still added.
                        multipartEntity.addPart(name, new StringBody(value));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                for (Iterator<Map.Entry<String, String>> it = entityParams
                        .entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    String name = entry.getKey();
                    String value = entry.getValue();

                    DexLog.log(HttpHandler.class.getSimpleName(),
                            " -->> post parameter：name=" + name + ",value="
                                    + value);
                    paramsList.add(new BasicNameValuePair(name, value));
                }

                try {
                    httpEntity = new UrlEncodedFormEntity(paramsList, HTTP.UTF_8);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return httpEntity;
    }

    /**
     * 设置缓存模式 使用请求参数
     *
     * <p>
     * Description: 设置缓存模式 使用请求参数
     *
     * @param cacheMode 缓存方式
     */

    public final void setCacheMode(CacheMode cacheMode) {
        // ONE_MONTH uses its own directory through openMonthly, and all other caching modes share
        // a second directory. Switching to NOCACHE leaves any earlier cache object in place but
        // unused.
        this.useCache = !(cacheMode == CacheMode.NOCACHE);
        this.cacheMode = cacheMode;

        if (useCache) {
            if (cacheMode == CacheMode.ONE_MONTH) {
                File cachePath = getCachePath(context, "net_m");
                if (cachePath != null) {
                    cache = ResponseCache.openMonthly(cachePath);
                }
            } else {
                File cachePath = getCachePath(context, "com/ellaza/android/cache/net");
                if (cachePath != null) {
                    cache = ResponseCache.open(cachePath);
                }
            }
        }
    }

    /**
     * 设置请求的URL地址
     *
     * <p>
     * Description: 设置请求的URL地址
     *
     * @param url 请求地址
     * @param requestType 请求类型
     */
    public final void setRequest(String url, RequestType requestType) {
        // Removes CR and LF everywhere and trims the ends. A null url throws inside the try and is
        // swallowed, so url stays null and doInBackground later throws.
        try {
            // 过滤字符串的换行符
            url = url.trim().replaceAll("\r\n", "").replaceAll("\r", "")
                    .replaceAll("\n", "");
        } catch (Exception e) {
        }
        this.url = url;
        this.requestType = requestType;
    }

    /**
     * 设置请求监听器
     *
     * @param listener 监听器
     */
    public final void setListener(HttpHandler.ResponseListener listener) {
        // Replaces any earlier listener; executeInGroup may wrap this one in a GroupListener.
        DexLog.log("obj=" + this
                + "---setHttpHandlerListener-->" + listener);
        this.listener = listener;
    }

    /**
     * Loads a class by name through reflection and calls its static getRandomGUID(Context); the
     * class object passed as receiver is ignored for a static method. Any failure, including a
     * missing class, disables later attempts.
     */
    private String getGuid(Context context) {
        if (TextUtils.isEmpty(guid)) {
            try {
                if (guidEnabled) {
                    Class aClass = Class.forName("com.ellaza.android.guid.GUIDController");
                    guid = (String) aClass.getDeclaredMethod("getRandomGUID", Context.class).invoke(aClass, context);
                }
            } catch (Exception e) {
                // 获取失败后不再尝试获取guid
                guidEnabled = false;
                DexLog.log(HttpHandler.class.getSimpleName(), "obj=" + this
                        + "---guid = null -->>");
            }
        }
        return guid;
    }

    /**
     * The stored string wins. Only when it is empty is a value built from the client's cookie
     * store, as name=value; for each cookie whose name and value are both non-empty.
     */
    private String getCookies(Context context, HttpClient httpClient) {
        if (cookiePrefs == null) {
            if (context != null) {
                cookiePrefs = HttpHandler
                        .getCookiePrefs(context);
            }
        }
        String cookie = cookiePrefs.getString("cookie", null);
        if (TextUtils.isEmpty(cookie)) {
            List<Cookie> cookies = ((AbstractHttpClient) httpClient)
                    .getCookieStore().getCookies();
            if (cookies != null && cookies.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < cookies.size(); i++) {
                    String name, value;
                    Cookie c = cookies.get(i);
                    name = c.getName();
                    value = c.getValue();

                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        sb.append(name + "=");
                        sb.append(value + ";");
                    }

                }
                cookie = sb.toString();

            }
        }
        return cookie;
    }

    /**
     * Keeps only the name=value part of each Set-Cookie and replaces the whole stored string with
     * them. For example, "sid=5; Path=/" and "u=7" are stored as "sid=5;u=7;". Returns the commit
     * result, or false when the response has no Set-Cookie and the stored cookies are left
     * unchanged.
     */
    private boolean saveCookies(Context context, HttpResponse httpResponse) {
        Header[] heas = httpResponse.getHeaders("Set-Cookie");
        if (heas != null && heas.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i1 = 0; i1 < heas.length; i1++) {
                // name=value, without the attributes (path, expiry) that follow it
                String cookie = heas[i1].getValue().split(";")[0];
                sb.append(cookie + ";");
            }
            if (cookiePrefs == null) {
                cookiePrefs = HttpHandler
                        .getCookiePrefs(context);
            }
            boolean save = cookiePrefs.edit()
                    .putString("cookie", sb.toString()).commit();
            return save;
        } else {
            return false;
        }
    }

    /**
     * Tries to parse the first non-null Date header with the Date(String) constructor. A parse
     * failure is only logged, and no exception leaves this method, so handling of the response
     * always continues.
     */
    private void checkDate(HttpResponse httpResponse) {
        try {
            Header[] headers = httpResponse.getHeaders("Date");
            if (headers != null) {
                for (Header header : headers) {
                    String dateValue = header.getValue();
                    if (dateValue != null) {

                        try {
                            new Date(dateValue);
                        } catch (Exception e) {
                            DexLog.log("TAG", "", e);
                            return;
                        }

                        break;
                    }

                }
            }

        } catch (Exception e) {
            DexLog.log("TAG", "", e);
        }

    }

}
