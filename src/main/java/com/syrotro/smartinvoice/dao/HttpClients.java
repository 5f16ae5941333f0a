package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Base of the region query classes: one http client per instance, routed through the JVM's proxy
 * settings when they are set, with its cookies kept in MyHttpCookies between queries.
 */
public class HttpClients {

	protected Activity activity;
	protected Context context;
	protected String strResult = "";
	protected DefaultHttpClient httpClient;

	public HttpClients(Activity act) {
		this.activity = act;
		this.context = act;
		httpClient = new DefaultHttpClient();
		setProxy(httpClient, "http");
		useSavedCookies(httpClient);
	}

	/**
	 * Routes the client through the proxy named by the system properties
	 * &lt;scheme&gt;.proxyHost / &lt;scheme&gt;.proxyPort; without a proxy host nothing changes.
	 */
	private static void setProxy(HttpClient client, String scheme) {
		String host = System.getProperty(scheme + ".proxyHost");
		if (host != null && !host.equals("")) {
			int port = Integer.parseInt(System.getProperty(scheme + ".proxyPort", scheme.equals("https") ? "443" : "80"));
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
		}
	}

	/**
	 * The client uses the saved cookie store; the first client's store becomes the saved one, so
	 * the cookies it receives are kept for the next query.
	 */
	private void useSavedCookies(DefaultHttpClient client) {
		MyHttpCookies cookies = new MyHttpCookies(context);
		if (cookies.getuCookie() != null)
			client.setCookieStore(cookies.getuCookie());
		else
			cookies.setuCookie(client.getCookieStore());
	}

	public void shutDownClient() {
		httpClient.getConnectionManager().shutdown();
	}

	public String nullToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * @return a client on the same connection manager and parameters whose https scheme accepts
	 *         any certificate and host name
	 */
	public DefaultHttpClient wrapClient(DefaultHttpClient base) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			X509TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			ctx.init(null, new TrustManager[] { tm }, null);
			ClientConnectionManager ccm = base.getConnectionManager();
			ccm.getSchemeRegistry().register(new Scheme("https", new TrustAllSocketFactory(ctx.getSocketFactory()), 443));
			DefaultHttpClient client = new DefaultHttpClient(ccm, base.getParams());
			setProxy(client, "https");
			useSavedCookies(client);
			return client;
		} catch (Exception e) {
			e.printStackTrace();
			return base;
		}
	}

	/**
	 * Socket factory for https without certificate or host name checks. It works alike with the
	 * org.apache.http classes of httpclient and those that Android (and android-all) brings.
	 */
	private static class TrustAllSocketFactory implements LayeredSocketFactory {
		private final javax.net.ssl.SSLSocketFactory factory;

		TrustAllSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket createSocket() throws IOException {
			return factory.createSocket();
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
				HttpParams params) throws IOException {
			Socket socket = sock != null ? sock : createSocket();
			if (localAddress != null || localPort > 0)
				socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return socket;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket;
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return factory.createSocket(socket, host, port, autoClose);
		}
	}

	/**
	 * @return the inner markup of the first element named tag, "" when there is none
	 */
	public String parseXml(String xml, String tag) {
		if (xml == null)
			return "";
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>",
				Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : "";
	}

	/**
	 * @return the markup inside the first element named tag (any case), "" when there is none. A
	 *         page read as ISO-8859-1 (no charset in its reply) is first decoded with charset.
	 */
	public String parseHtml(String html, String charset, String tag) {
		if (html == null)
			return "";
		try {
			byte[] raw = html.getBytes("ISO-8859-1");
			if (new String(raw, "ISO-8859-1").equals(html))
				html = new String(raw, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
		return m.find() ? m.group(2).trim() : "";
	}

	/**
	 * GET with the definition's Referer. The result is the body text ("TEXT") or the decoded
	 * image ("IMAGE"); a non-200 reply gives the text "Error Response: &lt;status line&gt;".
	 */
	public QueryResponse doGet(String url, QueryDefinition queryDef) throws IOException {
		QueryResponse response = new QueryResponse();
		response.setResponseType(queryDef.getResponseType());
		HttpGet httpRequest = new HttpGet(url);
		if (!nullToString(queryDef.getReferer()).equals(""))
			httpRequest.setHeader("Referer", queryDef.getReferer());
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				if ("IMAGE".equals(queryDef.getResponseType())) {
					byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
					response.setImage(BitmapFactory.decodeByteArray(data, 0, data.length));
				} else {
					response.setText(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
				}
			} else {
				response.setText("Error Response: " + httpResponse.getStatusLine().toString());
			}
		} finally {
			httpRequest.abort();
			if (queryDef.getCloseHttpClient())
				shutDownClient();
		}
		return response;
	}

	/**
	 * @return the body text of a GET
	 */
	public String doGet(String url) throws IOException {
		QueryDefinition queryDef = new QueryDefinition();
		queryDef.setMethod("GET");
		queryDef.setResponseType("TEXT");
		return doGet(url, queryDef).getText();
	}
}
