package com.syrotro.smartinvoice.util;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

/**
 * WebViewClient that runs scripts in its WebView and hands their values back to Java. A script's
 * return value comes back through evaluateJavascript; a page that answers later calls
 * window.WVJBInterface.onResultForScript(name, value), which reaches the callback registered
 * under that name by executeAsyJavascript.
 */
public class WVJBWebViewClient extends WebViewClient {

	public interface JavascriptCallback {
		void onReceiveValue(String value);
	}

	protected WebView webView;

	private Map<String, JavascriptCallback> callbacks = new HashMap<String, JavascriptCallback>();

	public WVJBWebViewClient(WebView webView) {
		this.webView = webView;
		webView.addJavascriptInterface(new WVJBInterface(), "WVJBInterface");
	}

	public void executeJavascript(String script) {
		executeJavascript(script, null);
	}

	/**
	 * Runs the script; the callback, if any, gets its value as a plain string (a JavaScript
	 * string without its quotes and escapes, anything else as JSON text such as "null").
	 */
	public void executeJavascript(String script, final JavascriptCallback callback) {
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				if (callback != null)
					callback.onReceiveValue(unquote(value));
			}
		});
	}

	/**
	 * Runs the script, whose answer arrives later through
	 * window.WVJBInterface.onResultForScript(callbackName, value).
	 */
	public void executeAsyJavascript(String script, String callbackName, JavascriptCallback callback) {
		synchronized (callbacks) {
			callbacks.put(callbackName, callback);
		}
		executeJavascript(script);
	}

	private static String unquote(String value) {
		if (value != null && value.startsWith("\"")) {
			try {
				Object v = new JSONTokener(value).nextValue();
				if (v instanceof String)
					return (String) v;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	class WVJBInterface {
		@JavascriptInterface
		public void onResultForScript(String name, final String value) {
			final JavascriptCallback callback;
			synchronized (callbacks) {
				callback = callbacks.get(name);
			}
			if (callback != null) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						callback.onReceiveValue(value);
					}
				});
			}
		}
	}
}
