package com.syrotro.xutils;

import android.os.Handler;
import android.os.Looper;

import com.syrotro.xutils.http.RequestParams;
import com.syrotro.xutils.http.ResponseStream;
import com.syrotro.xutils.http.callback.RequestCallBack;
import com.syrotro.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * HTTP requests over HttpURLConnection (so through the JVM's proxy settings). Answers to GET
 * requests are kept, for all instances, for the cache expiry given when they were fetched.
 */
public class HttpUtils {

	private static final HashMap<String, String> sHttpCache = new HashMap<String, String>();
	private static final HashMap<String, Long> sHttpCacheExpiry = new HashMap<String, Long>();

	private final int timeout;
	private long currentRequestExpiry = 60 * 1000;

	/** @param connTimeout connect and read timeout in milliseconds */
	public HttpUtils(int connTimeout) {
		this.timeout = connTimeout;
	}

	/** How long, in milliseconds, the answers to this instance's GET requests are kept. */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		this.currentRequestExpiry = currRequestExpiry;
		return this;
	}

	/** Sends the request and returns its body; an answer other than 2xx throws. */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws IOException {
		String requestUrl = params == null ? url : params.getRequestUrl(url);
		boolean cached = method == HttpRequest.HttpMethod.GET;
		if (cached) {
			synchronized (sHttpCache) {
				Long expiry = sHttpCacheExpiry.get(requestUrl);
				if (expiry != null && expiry > System.currentTimeMillis()) {
					return new ResponseStream(sHttpCache.get(requestUrl));
				}
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			String body = params == null ? null : params.getBody();
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException(status + " " + conn.getResponseMessage());
			}
			String result = read(conn.getInputStream(), charsetOf(conn.getContentType()));
			if (cached) {
				synchronized (sHttpCache) {
					sHttpCache.put(requestUrl, result);
					sHttpCacheExpiry.put(requestUrl, System.currentTimeMillis() + currentRequestExpiry);
				}
			}
			return new ResponseStream(result);
		} finally {
			conn.disconnect();
		}
	}

	/** Sends the request on its own thread; the body or the failure reaches the callback on the main thread. */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = sendSync(method, url, params).readString();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private static String charsetOf(String contentType) {
		int index = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		return index < 0 ? "UTF-8" : contentType.substring(index + 8).split(";")[0].trim().replace("\"", "");
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			return bytes.toString(charset);
		} finally {
			in.close();
		}
	}
}
