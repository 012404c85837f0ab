/*
 * The setters and start set the state, and transferData is dropped silently unless the engine has
 * been started. Otherwise it posts one task that POSTs the same bytes to every URL in turn. Every
 * send calls the listener, whether it succeeded or failed, so one call can produce several
 * callbacks, all on a background thread. The URL list is copy-on-write, so URLs can be added while
 * a task is iterating it.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

import com.ellaza.android.sc.api.OnTransferListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends business data to the added URLs while started, through the proxy when one is set, and
 * hands each answer to the transfer listener. Real-time data goes out at once on its own thread,
 * the rest in order on the engine's pool.
 */
public class ApiEngine {

	private final Context context;
	private final List<String> urls = new CopyOnWriteArrayList<String>();
	/**
	 * With NO_PROXY, connections go direct until setProxy is called.
	 */
	private Proxy proxy = Proxy.NO_PROXY;
	private String appKey;
	private String userID;
	private OnTransferListener listener;
	/**
	 * volatile, so a start or stop on one thread is seen by transferData callers on other threads.
	 */
	private volatile boolean started;

	public ApiEngine(Context context) {
		this.context = context;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setProxy(String ip, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(ip, port));
	}

	public void setTransferListener(OnTransferListener listener) {
		this.listener = listener;
	}

	public void addURL(String url) {
		urls.add(url);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void transferData(final int businessID, final String tag, final byte[] data, boolean isRealTime) {
		if (!started) {
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Iterates a snapshot of the list, so URLs added meanwhile are used only from the
				// next call.
				for (String url : urls) {
					send(url, businessID, tag, data);
				}
			}
		};
		if (isRealTime) {
			new Thread(task).start();
		} else {
			ExecutorPool.getExecutor("ApiEngine").execute(task);
		}
	}

	private void send(String url, int businessID, String tag, byte[] data) {
		// -1 and null stay as the result when anything throws before a response is read; the
		// listener is still called with them.
		int code = -1;
		byte[] body = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("appKey", appKey);
			conn.setRequestProperty("userID", userID);
			conn.setRequestProperty("businessID", String.valueOf(businessID));
			conn.setRequestProperty("tag", tag);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			code = conn.getResponseCode();
			// Codes of 400 and above carry their body on the error stream, which can be null; the
			// loop below then reads nothing.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Example: a 2500-byte body can arrive as reads of 1024, 1024 and 452 bytes, all
			// gathered in bos.
			while (is != null && (len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			body = bos.toByteArray();
			conn.disconnect();
		} catch (Exception e) {
			ApiLog.log("ApiEngine", "transferData " + url + " err=" + e);
		}
		if (listener != null) {
			listener.onTransferResponse(tag, code, body);
		}
	}
}
