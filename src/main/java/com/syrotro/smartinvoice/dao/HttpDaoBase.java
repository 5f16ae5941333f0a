/*
 * Base for HTTP data access. Every request joins baseUri and a relative uri with "/", puts the
 * payload under the "RequestParams" key and sends it through a new HttpUtils using the shared
 * timeout. Post and Get hand the response to the caller's callback. The Sync methods block and
 * return the body as a string, or the exception message when the request fails.
 */
package com.syrotro.smartinvoice.dao;

import com.syrotro.xutils.HttpUtils;
import com.syrotro.xutils.http.RequestParams;
import com.syrotro.xutils.http.ResponseStream;
import com.syrotro.xutils.http.callback.RequestCallBack;
import com.syrotro.xutils.http.client.HttpRequest;
import com.syrotro.xutils.util.LogUtils;

public class HttpDaoBase {
	public String GetSessionID() {
		return sessionID;
	}

	public void SetSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	private String sessionID; // Session 令牌

	/**
	 * Passed to every HttpUtils instance this class creates.
	 */
	private int timeout = 1000000;
	/**
	 * Set by subclasses. With baseUri "B" and uri "u" the request goes to "B/u", so baseUri should
	 * not end in "/".
	 */
	protected String baseUri = "";

	/**
	 * 异步调用http json 外部类需要自己在界面主线程进行处理
	 */

	public void Post(String data, String uri, RequestCallBack<String> requestCallBack) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("Post:" + serviceUrl);

		RequestParams params = new RequestParams();
		// Post puts the payload on the query string, while PostSync(String, String) puts it in the
		// body.
		params.addQueryStringParameter("RequestParams", data);

		try {
			HttpUtils http = new HttpUtils(this.timeout);
			http.configCurrentHttpCacheExpiry(10 * 1000);

			http.send(HttpRequest.HttpMethod.POST, serviceUrl, params, requestCallBack);
		} catch (Exception ex) {
			// Setup or send failures are only logged; this method then does not call the callback.
			LogUtils.e(ex.getMessage());
		}

	}

	public void Get(String data, String uri, RequestCallBack<String> requestCallBack) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("Get:" + serviceUrl);

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("RequestParams", data);

		try {
			HttpUtils http = new HttpUtils(this.timeout);

			http.configCurrentHttpCacheExpiry(10 * 1000);

			http.send(HttpRequest.HttpMethod.GET, serviceUrl, params, requestCallBack);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
	}

	/**
	 * 同步调用http json 外部类需要自己在异步线程进行处理
	 */

	public String GetSync(String data, String uri) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("GetSync:" + serviceUrl);

		String result;

		RequestParams params = new RequestParams();
		// data must be non-null. An empty string sends no RequestParams parameter at all.
		if (!data.equals(""))
			params.addQueryStringParameter("RequestParams", data);
		

		ResponseStream responseStream;

		HttpUtils http = new HttpUtils(this.timeout);
		http.configCurrentHttpCacheExpiry(10 * 1000);
		try {
			responseStream = http.sendSync(HttpRequest.HttpMethod.GET, serviceUrl, params);
			result = responseStream.readString();
		} catch (Exception e1) {
			LogUtils.e(e1.getMessage(), e1);
			// On failure the exception message becomes the return value, so callers cannot tell it
			// from a response body by type, and it may be null.
			result = e1.getMessage();
		}
		return result;
	}
	
	/**
	 * The caller builds the params, so no RequestParams key is added here.
	 */
	public String GetSync(RequestParams params, String uri) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("GetSync:" + serviceUrl);

		String result;

		ResponseStream responseStream;
		HttpUtils http = new HttpUtils(this.timeout);
		http.configCurrentHttpCacheExpiry(10 * 1000);
		try {
			responseStream = http.sendSync(HttpRequest.HttpMethod.GET, serviceUrl, params);
			result = responseStream.readString();
		} catch (Exception e1) {
			LogUtils.e(e1.getMessage(), e1);
			result = e1.getMessage();
		}
		return result;
	}

	public String PostSync(String data, String uri) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("PostSync:" + serviceUrl);

		String result;

		RequestParams params = new RequestParams();
		// The payload goes in the POST body rather than the query string.
		params.addBodyParameter("RequestParams", data);
		ResponseStream responseStream;

		HttpUtils http = new HttpUtils(this.timeout);
		http.configCurrentHttpCacheExpiry(10 * 1000);
		try {
			responseStream = http.sendSync(HttpRequest.HttpMethod.POST, serviceUrl, params);
			result = responseStream.readString();
		} catch (Exception e1) {
			LogUtils.e(e1.getMessage(), e1);
			result = e1.getMessage();
		}
		return result;
	}
	
	public String PostSync(RequestParams params, String uri) {
		String serviceUrl = String.format("%s/%s", this.baseUri, uri);
		LogUtils.i("PostSync:" + serviceUrl);

		String result;

		ResponseStream responseStream;

		HttpUtils http = new HttpUtils(this.timeout);
		http.configCurrentHttpCacheExpiry(10 * 1000);
		try {
			responseStream = http.sendSync(HttpRequest.HttpMethod.POST, serviceUrl, params);
			result = responseStream.readString();
		} catch (Exception e1) {
			LogUtils.e(e1.getMessage(), e1);
			result = e1.getMessage();
		}
		return result;
	}
}
