/*
 * Runs a single HTTP GET or POST in the background and hands the status code, status text and body
 * bytes to a ResponseCallback. Callers configure the task first (setRequest is required; cache
 * mode, proxy, headers, body and listeners are optional), then doInBackground follows a fixed
 * order: check the disk cache, check connectivity, build the client, attach the guid cookie,
 * choose a proxy, apply headers and body, execute, save cookies, read the body, cache it and
 * notify the listener. Cookies persist across instances in SharedPreferences, and the device-info
 * string is built once and shared by all instances.
 */
package com.tortetia.android;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.lang.reflect.Method;
import java.net.URLEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 异步任务的基类,提供http请求等基本功能
 */
public abstract class HttpTaskBase extends AsyncTaskBase<Object, Integer, Object> {

	/**
	 * Receives every outcome from doInBackground: 200 for a cache hit, 503 when there is no active
	 * network, otherwise the server status, or 202 when execution failed.
	 */
	private ResponseCallback responseListener;
	/** 获取手机imei号 */
	private TelephonyManager telephonyManager;
	/** 请求URL */
	private String url;
	/**
	 * Chooses HttpGet or HttpPost in doInBackground and decides in applyHeaders whether a body is
	 * attached; it must be set through setRequest before the task runs.
	 */
	private HttpMethod requestType;
	/**
	 * When non-null it replaces the device-info string as User-Agent; the s_n header still carries
	 * the device info.
	 */
	private String customUserAgent;
	private Context context;
	/**
	 * Milliseconds, used for both the connect and the socket timeout on every request and on the
	 * https client.
	 */
	private int timeout = 10000;
	/** 缓存 */
	private DiskCache cache;
	/** 是否使用缓存 */
	private boolean useCache;
	/**
	 * Picks the ct time bucket that formatCacheUrl appends to the cache key; set only through
	 * setCacheMode.
	 */
	private CachePolicy cacheMode;
	private String proxyHost;
	/**
	 * -1 means no explicit proxy; doInBackground needs a port above 0 and applyHeaders needs a
	 * port other than -1 before treating the proxy as set.
	 */
	private int proxyPort = -1;
	/**
	 * Sent once and then cleared after each execution, so headers added with addHeader apply only
	 * to the next request.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();
	/**
	 * Set by cancel; the request still runs, but the listener is not called at the end.
	 */
	private boolean cancelled = false;
	private boolean acceptGzip;
	/**
	 * 当前http请求的cookie
	 */
	private String cookie;
	/**
	 * Static and built lazily by getDeviceInfo, so the first instance fixes the value for the
	 * whole process.
	 */
	private static StringBuffer deviceInfo = null;
	/**
	 * The three formats turn the current time into day, hour or month buckets for cache keys, so
	 * one key stays valid until the bucket changes.
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
	/**
	 * Raw POST body; used only when buildEntity returns no entity.
	 */
	private byte[] postBody;
	private SharedPreferences cookiePrefs;
	private ConnectivityHolder networkHelper;
	private ConnectivityManager connectivityManager;

	/**
	 * Null or empty means doInBackground asks getGuid on first use; once it is non-empty it is
	 * added to the cookie and sent as the mck header.
	 */
	private String guid;

	/**
	 * Cleared after the first failed reflective lookup so getGuid does not retry on this instance.
	 */
	private boolean guidEnabled = true;

	private TimeListener timeListener;
	/**
	 * 构造函数
	 * 
	 * @param taskName 任务名称
	 */
	public HttpTaskBase(String taskName, Context context) {
		// acceptGzip defaults to true, so requests ask for gzip unless enableGzip(false) is
		// called.
		super(taskName);
		acceptGzip = true;
		this.context = context;
		this.networkHelper = ConnectivityHolder.getInstance(context);
		this.connectivityManager = networkHelper.getConnectivityManager();
		this.guid = null;
		this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 设置代理服务器
	 * 
	 * @param host 代理服务器主机ip地址
	 * @param port 服务器提供的端口
	 */
	public final void setProxy(String host, int port) {
		// Both values must be set for the proxy to be used: doInBackground needs a non-empty host
		// and a port above 0, otherwise it falls back to the system proxy choice.
		proxyHost = host;
		proxyPort = port;
	}

	/**
	 * 设置guid
	 * 
	 * @param guid 客户端的guid
	 */
	public final void setGuid(String guid) {
		this.guid = guid;
	}

	/** 取消当前任务 */
	@Override
	protected final void cancel() {
		// Setting the flag before delegating lets doInBackground skip the final callback even
		// though the request itself completes.
		cancelled = true;
		super.cancel();
	}

	/**
	 * Returns null in every path; results reach the caller only through responseListener, on the
	 * background thread.
	 */
	@Override
	public final Object doInBackground(Object... arg0) {
		// Fails fast when setRequest was never called or was given a null url.
		if (this.url == null || requestType == null) {
			throw new NullPointerException(
				"Must call HttpHandler.setRequest(String url, HttpRequestType requestType). url=" + url + "; HttpRequestType=" + requestType);
		}
		String requestID = String.valueOf(System.currentTimeMillis());
		AppLog.debug("HttpHandler", "requestID===" + requestID + "---->> URL=" + url);
		AppLog.debug("HttpHandler", "obj=" + this + "---requestListener = null -->> URL=" + url);
		// The cache key is computed before the request so the same key is used both for the lookup
		// and for the store at the end.
		String catchUrl = formatCacheUrl(url);
		// 使用缓存则读取缓存
		if (useCache && cache != null) {
			// A cache hit is reported only when a listener exists and the bytes are non-empty;
			// without a listener the request still goes to the network.
			byte[] catchBs = (byte[]) cache.get(catchUrl);
			if (null != responseListener && null != catchBs && catchBs.length > 0) {
				responseListener.onResponse(200, "Http catch 200 OK.", catchBs);
				return null;
			}
		}
		// 若当前无网络且有监听则直接返回
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Without a listener, a missing network does not stop the request; it continues into the
		// else branch.
		if (networkInfo == null && null != responseListener) {
			responseListener.onResponse(503, "Network Close", null);
		} else {
			AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> URL=" + url + ",请求方式=" + requestType + ",已尝试次数=" + 0);

			HttpClient client = createClient();
			HttpRequestBase request = null;
			// The switch leaves request null for a method other than GET or POST.
			switch (requestType) {
				case GET:
					request = new HttpGet(url);
					break;
				case POST:
					request = new HttpPost(url);
					break;
			}
			// cookie
			if (TextUtils.isEmpty(guid)) {
				AppLog.debug("HttpHandler", "obj=" + this + "--->>尝试获取guid，并封装在cookie中");
				guid = getGuid(context);
				AppLog.debug("HttpHandler", "obj=" + this + "--->>获取guid结束，guid=" + guid);
			}
			if (!TextUtils.isEmpty(guid)) {
				// Stored cookies are preferred; with none saved, the client's cookie store is
				// used. Example: a saved value "a=1;" becomes "a=1;;m_guid=G" after the guid is
				// appended.
				cookie = getCookies(context, client);
				if (!TextUtils.isEmpty(cookie)) {
					cookie = cookie + ";m_guid=" + guid;
				} else {
					cookie = "m_guid=" + guid;
				}
				AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->>将guid封装在cookie的值中，cookie:" + cookie);
			}

			try {
				// An explicit proxy wins; otherwise a mobile connection uses the system default
				// proxy, with port 80 when the system reports -1, and other network types get no
				// proxy setting.
				if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
					AppLog.debug("HttpHandler", "--setProxy method--mHost=" + proxyHost + " mPort=" + proxyPort);
					HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
					client.getParams().setParameter("http.route.default-proxy", proxy);
				} else {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						AppLog.debug("HttpHandler", "net -->> mobile");
						String host = Proxy.getDefaultHost();
						int port = Proxy.getDefaultPort() == -1 ? 80 : Proxy.getDefaultPort();

						if (host != null) {
							HttpHost proxy = new HttpHost(host, port, "http");
							client.getParams().setParameter("http.route.default-proxy", proxy);
						} else {
							// With no system proxy host, any default proxy left on the client
							// params is removed so the route goes direct.
							client.getParams().removeParameter("http.route.default-proxy");
						}
					} else {
						AppLog.debug("HttpHandler", "net -->> wifi or other");
					}
				}
			}
			catch (Exception e) {
				AppLog.error("HttpHandler", "--setProxy method exception--", e);
			}
			applyHeaders(request);
			byte[] resultData = null;
			// 202 stays the reported code whenever execution throws before a status line is read.
			int statusCode = 202;
			String errMsg = "";
			try {
				AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> 执行前");
				HttpResponse response = client.execute(request);
				AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> 执行后");
				// The Date header is reported to timeListener before the body is read, even if
				// reading the body later fails.
				readDateHeader(response);
				
				// Set-Cookie values are saved right away, so the next request on any instance
				// sends them through getCookies.
				saveCookies(context, response);
				statusCode = response.getStatusLine().getStatusCode();
				errMsg = response.getStatusLine().toString();
				AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> 响应码=" + statusCode + ",响应信息=" + errMsg);
				boolean gzipHeader = false;
				int contentLength = 0;
				String value = null;
				try {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						contentLength = (int) entity.getContentLength();
						Header contentEncoding = entity.getContentEncoding();
						if (contentEncoding != null) {
							value = contentEncoding.getValue();
						}
						// 判断是否压缩过
						if (value != null && value.contains("gzip")) {
							gzipHeader = true;
						}
					}
					// A negative length means the server gave no length; the read buffer then
					// falls back to 2048 bytes.
					if (contentLength < 0) {
						contentLength = 2048;
					}
				} catch (Exception e) {
					AppLog.error("HttpHandler", "obj=" + this + "---RequestID=" + requestID + ",response entity err -->> ", e);
					if (contentLength <= 0) {
						contentLength = 2048;
					}
					if (contentLength < 0) {
						contentLength = 2048;
					}
				}
				AppLog.debug("HttpHandler", "obj=" + this + "--->> contentLength=" + contentLength + ",gzipHeader=" + value);
				ByteArrayOutputStream baos = null;
				InputStream is = null;
				try {
					baos = new ByteArrayOutputStream();
					// Decompression is chosen only from the Content-Encoding header containing
					// "gzip"; other encodings are returned as received.
					if (gzipHeader) {
						is = new GZIPInputStream(response.getEntity().getContent());
					} else {
						is = response.getEntity().getContent();
					}
					int read = 0;
					// The buffer size is the declared content length, so a large declared body
					// means one large buffer; the loop copies chunks into baos until read returns
					// 0 or -1.
					byte[] temp = new byte[contentLength];
					while ((read = is.read(temp)) > 0) {
						baos.write(temp, 0, read);
					}
					resultData = baos.toByteArray();
				} catch (Exception e) {
					// If the body fails to read, resultData stays null while statusCode still
					// holds the server's code, and errMsg becomes the exception text.
					errMsg = e.toString();
					AppLog.error("HttpHandler", "obj=" + this + "---RequestID=" + requestID + "--doInBackground method exception--", e);
				} finally {
					try {
						baos.close();
					} catch (Exception e) {}
					try {
						is.close();
					}
					catch (Exception e) {}
				}
			} catch (Exception e) {
				AppLog.log("RequestID=" + requestID + " -->> (null != httpHandlerListener)==" + (responseListener != null));
				AppLog.error("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> ", e);
				errMsg = e.toString();
				// Aborting releases the connection before the finally block shuts the manager
				// down.
				request.abort();
				statusCode = 202;
			} finally {
				AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + ",connection shutdown");
				// Each task builds its own client, so shutting down its connection manager after
				// every request frees its sockets.
				client.getConnectionManager().shutdown();
			}

			AppLog.log("obj=" + this + "---RequestID=" + requestID + ",go go");
			// Cleared before the callback, so headers for a later run must be added again.
			extraHeaders.clear();
			// Only non-empty bodies are cached, and any status code is cached, not just 200.
			if (useCache && cache != null && resultData != null && resultData.length > 0) {
				cache.put(catchUrl, resultData);
			}
			AppLog.debug(
				"HttpHandler",
				"obj=" + this + "---RequestID=" + requestID + ",AsyncTask is cancelled=" + cancelled + ",httpHandlerListener=" + responseListener);
			// A cancelled task gets no callback, but its response has already been cached above.
			if (!cancelled) {
				if (null != responseListener) {

					if (null != resultData && resultData.length > 0) {
						AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> 响应内容=" + new String(resultData));
					} else {
						AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + " -->> 响应内容=null");
					}
					responseListener.onResponse(statusCode, errMsg, resultData);
				}
			}
			AppLog.debug("HttpHandler", "obj=" + this + "---RequestID=" + requestID + ",doInBackground finish.");
		}
		return null;
	}

	/**
	 * https URLs get HTTP/1.1 with UTF-8, expect-continue, the configured timeouts and a
	 * thread-safe connection manager; http and any other scheme get a default client, which still
	 * gets the timeouts per request in applyHeaders.
	 */
	private DefaultHttpClient createClient() {
		DefaultHttpClient client = null;
		if (url.startsWith("http://")) {
			client = new DefaultHttpClient();
		} else if (url.startsWith("https://")) {
			BasicHttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);

			// One second is how long the client waits for a pooled connection, separate from the
			// connect and read timeouts.
			ConnManagerParams.setTimeout(params, 1000L);
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			try {
				// If the SSL scheme cannot be registered, the error is logged and the client is
				// still built without it.
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			} catch (Exception e) {
				AppLog.error("HttpHandler", "--getHttpClient method exception--", e);
			}

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

			client = new DefaultHttpClient(cm, params);
		} else {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * 添加额外的http请求头部，请求完成后清空
	 * 
	 * @param key Http Header Key
	 * @param value Value of Key
	 */
	public final void addHeader(String key, String value) {
		// Repeated keys overwrite each other, so only one extra value per header name is sent.
		if (extraHeaders != null) {
			extraHeaders.put(key, value);
		}
	}

	/**
	 * Sets the timeouts and every header on the request, then, for POST only, the body; it must
	 * run after the cookie field is built in doInBackground.
	 */
	private void applyHeaders(HttpRequestBase request) {
		BasicHttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		request.setParams(params);
		String mapTag = "exampleapp";
		if (mapTag.trim().length() > 0) {
			// Header values use addHeader, so they are sent alongside any same-named values from
			// extraHeaders, while setHeader replaces them.
			request.addHeader("maptag", mapTag);
		}
		// Accept-Encoding
		if (acceptGzip) {
			request.setHeader("Accept-Encoding", "gzip, deflate");
		}
		request.addHeader("Version", getAppVersion());
		// IMEI
		request.addHeader("IMEI", telephonyManager.getDeviceId());
		String serialNumber = getDeviceInfo();
		if (customUserAgent != null) {
			request.setHeader("User-Agent", customUserAgent);
		} else {
			/** 设置User-Agent **/
			request.setHeader("User-Agent", serialNumber);
		}
		request.addHeader("s_n", serialNumber);
		boolean hasProxy = proxyHost != null && proxyHost.trim().length() > 0 && proxyPort != -1;
		// The guid doubles as the Proxy-Authorization value, but only when an explicit proxy was
		// set.
		if (hasProxy && guid != null && guid.trim().length() > 0) {
			request.addHeader("Proxy-Authorization", guid);
		}
		/** 放入cookie */
		if (!TextUtils.isEmpty(guid)) {
			// The cookie header is sent only when a guid exists, so saved cookies are not sent
			// without one.
			request.setHeader("cookie", cookie);
			String nHeaderMck = "m_guid=" + guid;
			request.addHeader("mck", nHeaderMck);
		}
		for (String key : extraHeaders.keySet()) {
			request.addHeader(key, extraHeaders.get(key));
		}
		// test header
		Header[] headers = request.getAllHeaders();
		if (headers != null && headers.length > 0) {
			AppLog.debug("HttpHandler", " -->>设置http请求头部，request header=" + Arrays.toString(headers));
		}
		if (requestType.equals(HttpMethod.POST)) {
			// Called with two null maps, buildEntity returns null here, so the POST body comes
			// from the postBody branch below.
			HttpEntity entity = buildEntity((HashMap<String, String>) null, (HashMap<String, FileBody>) null);
			if (entity != null) {
				// 文件上传时不设置默认Content-Type
				if (!(entity instanceof MultipartEntity)) {
					// A caller's own Content-Type, added through addHeader, is kept;
					// form-urlencoded is only the default.
					if (request.getFirstHeader("Content-Type") == null) {
						request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					}
				}
				((HttpPost) request).setEntity(entity);
			} else if (postBody != null) {
				if (request.getFirstHeader("Content-Type") == null) {
					request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				}
				ByteArrayEntity raw = new ByteArrayEntity(postBody);
				((HttpPost) request).setEntity(raw);
			}
		}
	}

	/**
	 * Builds the cache key by appending a time bucket. Example: with ONE_HOUR, "a/b" becomes
	 * "a/b?&ct=" followed by yyyyMMddHH, so the entry is reused only within that hour; NOCACHE
	 * appends millis plus a random fraction so the key never repeats.
	 */
	private String formatCacheUrl(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		try {
			// The check uses the field, not the parameter; doInBackground passes the field, so
			// both are the same.
			if (this.url.indexOf("?") < 0) {
				sb.append("?");
			}
			// If cacheMode was never set, switching on null throws, and the catch leaves the key
			// as the URL, with "?" added when it had none.
			switch (cacheMode) {
				case NOCACHE:
					sb.append("&").append("ct=").append(System.currentTimeMillis() + Math.random());
					break;
				case ONE_DAY:
				// ONE_DAY and TODAY share the yyyyMMdd bucket, so both expire when the calendar
				// day changes, not 24 hours after storing.
				case TODAY:
					sb.append("&").append("ct=").append(dayFormat.format(System.currentTimeMillis()));
					break;
				case ONE_HOUR:
					sb.append("&").append("ct=").append(hourFormat.format(System.currentTimeMillis()));
					break;
				case ONE_MONTH:
					sb.append("&").append("ct=").append(monthFormat.format(System.currentTimeMillis()));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			AppLog.error("HttpHandler", "--formatCacheUrl method exception--", e);
		}
		return sb.toString();
	}

	/**
	 * Returns a directory under the app cache dir, creating it if needed; returns null only if the
	 * file calls throw.
	 */
	private static File getCachePath(Context ctx, String cacheDir) {
		File cachePath = null;
		try {
			cachePath = new File(ctx.getCacheDir(), cacheDir);
			if (cachePath.exists()) {
				if (!cachePath.isDirectory()) {
					// 路径已经被占用，所以直接删除
					cachePath.delete();
					// 同时创建文件夹
					cachePath.mkdirs();
				}
			} else {
				cachePath.mkdirs();
			}
		} catch (Exception e) {
			AppLog.error("HttpHandler", "--getCachePath method exception--", e);
			cachePath = null;
		}
		return cachePath;
	}

	/**
	 * Set the User-Agent.
	 * 
	 * @param userAgent
	 */
	public final void setUserAgent(String userAgent) {
		this.customUserAgent = userAgent;
	}

	/**
	 * 获取手机串号；
	 */
	public final String getDeviceInfo() {
		if (null == deviceInfo) {
			try {
				// The buffer is assigned before it is filled, so if a step throws, whatever was
				// appended so far is kept and reused for the life of the process.
				deviceInfo = new StringBuffer();
				deviceInfo.append("Android_").append(getAppName()).append("_").append(getAppVersion()).append(";")
					.append(telephonyManager.getDeviceId()).append(";").append(telephonyManager.getSimSerialNumber()).append(";").append(Build.BRAND)
					.append(";").append(Build.MODEL).append(";").append(Build.VERSION.SDK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceInfo.toString();
	}

	/**
	 * File parts produce a multipart entity, and any string params are then added to it as parts;
	 * with no files, params become a UTF-8 form-urlencoded entity; with neither, the result is
	 * null.
	 */
	private static HttpEntity buildEntity(HashMap<String, String> params, HashMap<String, FileBody> files) {
		HttpEntity entity = null;
		if (files != null && files.size() > 0) {
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			for (Iterator<Map.Entry<String, FileBody>> it = files.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, FileBody> entry = it.next();
				String key = entry.getKey();
				FileBody value = entry.getValue();
				AppLog.debug("HttpHandler", " -->> post file parameter：name=" + key + ",value=" + value);
				multipartEntity.addPart(key, value);
			}
			entity = multipartEntity;
		}
		if (params != null && params.size() > 0) {
			if (entity != null) {
				for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					try {
						String key = entry.getKey();
						String value = entry.getValue();
						AppLog.debug("HttpHandler", " -->> post parameter：name=" + key + ",value=" + value);
						((MultipartEntity) entity).addPart(key, new StringBody(value));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					AppLog.debug("HttpHandler", " -->> post parameter：name=" + key + ",value=" + value);
					nvps.add(new BasicNameValuePair(key, value));
				}
				try {
					entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return entity;
	}

	/**
	 * Starts the task with the current url as its argument; the grouping block only wraps the
	 * listener when the local group is non-empty.
	 */
	public final void invalidateGroup() {
		AppLog.debug("HttpHandler", " -->> group=" + null);
		String group = null;
		// When it runs, it bumps the group's token and wraps the listener, so earlier tasks in the
		// same group that still hold the old token stay silent.
		if (!TextUtils.isEmpty(group) && responseListener != null) {
			Integer token = groupTokens.get(group);
			if (token == null) {
				token = 0;
			} else {
				token += 1;
			}
			AppLog.debug("HttpHandler", "修改后 -->> token=" + token);
			responseListener = new GroupTokenListener(group, token, responseListener);
			groupTokens.put(group, token);
		}
		super.execute(url);
	}

	/**
	 * Static and shared by all instances, mapping each group to its latest token for
	 * GroupTokenListener to compare against.
	 */
	private static HashMap<String, Integer> groupTokens = new HashMap<String, Integer>();

	/**
	 * Call after construction, since it needs context for the cache directory; NOCACHE turns off
	 * reads and writes but leaves any earlier cache object in place.
	 */
	public final void setCacheMode(CachePolicy mode) {
		useCache = mode != CachePolicy.NOCACHE;
		cacheMode = mode;
		if (useCache) {
			// ONE_MONTH gets its own directory and the long-term cache; every other caching mode
			// shares the default cache.
			if (mode == CachePolicy.ONE_MONTH) {
				File file = getCachePath(context, "net_m");
				if (file != null) {
					cache = DiskCache.getLongTerm(file);
				}
			} else {
				File file = getCachePath(context, "com/ellaza/android/cache/net");
				if (file != null) {
					cache = DiskCache.getDefault(file);
				}
			}
		}
	}

	/**
	 * Controls only the Accept-Encoding request header; responses are still unzipped whenever the
	 * server sends gzip.
	 */
	public final void enableGzip(boolean acceptGzip) {
		this.acceptGzip = acceptGzip;
	}

	public final void setRequest(String url, HttpMethod requestType) {
		try {
			// Trims the URL and removes CR and LF so they cannot break the request line; a null
			// url makes trim throw, the catch swallows it, and doInBackground then rejects the
			// null.
			url = url.trim().replaceAll("\r\n", "").replaceAll("\r", "").replaceAll("\n", "");
		} catch (Exception e) {}
		this.url = url;
		this.requestType = requestType;
	}

	public final void setPostBody(byte[] postBody) {
		this.postBody = postBody;
	}

	/**
	 * Replaces any earlier listener; invalidateGroup may wrap it later.
	 */
	public final void setResponseListener(ResponseCallback responseListener) {
		AppLog.log("obj=" + this + "---setHttpHandlerListener-->" + responseListener);
		this.responseListener = responseListener;
	}

	private String getAppVersion() {
		String versionName = null;
		try {
			// Returns null when the package lookup fails; the null then goes into the Version
			// header and the device-info string.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {}
		return versionName;
	}

	private String getAppName() {
		String appName = null;
		try {
			// The app label is URL-encoded as UTF-8 so spaces and non-ASCII names fit into the
			// User-Agent string.
			appName =
				URLEncoder.encode(
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager())
						.toString(), "utf-8");
		}
		catch (Exception e) {}
		return appName;
	}

	/**
	 * 获取guid串号；
	 */
	private String getGuid(Context context) {
		if (TextUtils.isEmpty(guid)) {
			try {
				if (guidEnabled) {
					// The GUID class is found by reflection and its static getRandomGUID(Context)
					// is invoked; any failure leaves guid null and disables later attempts.
					Class GUIDController = Class.forName("com.ellaza.android.guid.GUIDController");
					Method m = GUIDController.getDeclaredMethod("getRandomGUID", Context.class);
					guid = (String) m.invoke(GUIDController, context);
				}
			} catch (Exception e) {
				guidEnabled = false;
				AppLog.debug("HttpHandler", "obj=" + this + "---guid = null -->>");
			}
		}
		return guid;
	}

	/**
	 * 读取保存的cookie，没有时从客户端的cookie中拼接
	 */
	private String getCookies(Context context, HttpClient client) {
		// The prefs are loaded lazily once per instance; the file is shared by all instances.
		if (cookiePrefs == null && context != null) {
			cookiePrefs = getCookiePrefs(context);
		}
		String cookies = cookiePrefs.getString("cookie", null);
		if (TextUtils.isEmpty(cookies)) {
			// The cast assumes the client came from createClient, which always returns a
			// DefaultHttpClient.
			List<Cookie> cookieList = ((AbstractHttpClient) client).getCookieStore().getCookies();
			if (cookieList != null && cookieList.size() > 0) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cookieList.size(); i++) {
					Cookie item = cookieList.get(i);
					String name = item.getName();
					String value = item.getValue();
					if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
						// Each cookie with a non-empty name and value becomes "name=value;", in
						// store order.
						buffer.append(name + "=");
						buffer.append(value + ";");
					}
				}
				cookies = buffer.toString();
			}
		}
		return cookies;
	}

	/**
	 * 保存响应中的cookie头部
	 */
	private boolean saveCookies(Context context, HttpResponse response) {
		// Every response with Set-Cookie headers overwrites the whole saved string, so earlier
		// cookies not sent again are dropped.
		Header[] headers = response.getHeaders("Set-Cookie");
		if (headers != null && headers.length != 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < headers.length; i++) {
				// name=value, without the attributes (path, expiry) that follow it
				builder.append(headers[i].getValue().split(";")[0] + ";");
			}
			if (cookiePrefs == null) {
				cookiePrefs = getCookiePrefs(context);
			}
			// commit writes synchronously, so the next request sees the new value at once.
			cookiePrefs.edit().putString("cookie", builder.toString()).commit();
			return true;
		}
		return false;
	}

	private static SharedPreferences getCookiePrefs(Context context) {
		return context.getSharedPreferences("sp_net_cookie", Context.MODE_PRIVATE);
	}

	public final boolean isNetworkAvailable() {
		// True for any active network, even one that is not yet connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reports only the first Date header with a value and then returns, whether or not it parses;
	 * parse errors are logged and not passed on.
	 */
	private void readDateHeader(final HttpResponse resp) {
		try {
			Header[] headers = resp.getHeaders("Date");
			if (null != headers) {
				for (Header header : headers) {
					String value = header.getValue();
					if (value != null) {
						try {
							// The deprecated Date(String) constructor parses the header text; a
							// value it cannot parse throws and is logged.
							Date date = new Date(value);
							if (timeListener != null) {
								timeListener.onTime(date.getTime());
							}
							return;
						} catch (Exception e) {
							AppLog.error("TAG", "", e);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.error("TAG", "", e);
		}
	}

	public final void setTimeListener(TimeListener timeListener) {
		this.timeListener = timeListener;
	}

	/**
	 * Receives server time in epoch milliseconds, on the background thread, before the response
	 * callback.
	 */
	public interface TimeListener {

		/**
		 * Called when time received from Http Server.
		 * 
		 * @param milliseconds
		 */
		public void onTime(long milliseconds);
	}

	public enum HttpMethod {
		GET,
		POST;

		public static HttpMethod[] copyValues() {
			// Returns a fresh copy, so callers can change the array without affecting values().
			return (HttpMethod[]) values().clone();
		}
	}

	/**
	 * 缓存策略
	 */
	public enum CachePolicy {
		/**
		 * The time bucket in the cache key sets each mode's reuse window: month, hour, or calendar
		 * day for both ONE_DAY and TODAY; NOCACHE disables the cache.
		 */
		ONE_MONTH,
		ONE_HOUR,
		ONE_DAY,
		TODAY,
		NOCACHE;

		public static CachePolicy[] copyValues() {
			return (CachePolicy[]) values().clone();
		}
	}

	public interface ResponseCallback {

		/**
		 * statusMsg is the status line text, or the exception text on failure; response may be
		 * null, and is null for the 503 no-network case.
		 */
		public void onResponse(final int statusCode, final String statusMsg, final byte[] response);

	}

	/**
	 * Wraps a callback so only the most recent task started in a group reports back: it passes a
	 * response on only if its token still equals the group's current token.
	 */
	class GroupTokenListener implements ResponseCallback {

		private HttpTaskBase owner = HttpTaskBase.this;
		private String group;
		private int token;
		private ResponseCallback delegate;

		public GroupTokenListener(String group, int token, ResponseCallback delegate) {
			this.group = group;
			this.token = token;
			this.delegate = delegate;
		}

		@Override
		public final void onResponse(final int resultCode, final String errorMsg, final byte[] b) {
			Integer globalToken = groupTokens.get(group);
			AppLog.debug("HttpHandler", "obj=" + owner + "--->> token=" + token + ",globalToken=" + globalToken + ",group=" + group);
			// The stored Integer is unboxed for the comparison; a newer invalidateGroup for the
			// same group has raised the global token, so older wrappers drop their results.
			if (token == globalToken) {
				delegate.onResponse(resultCode, errorMsg, b);
			}
		}
	}
}
