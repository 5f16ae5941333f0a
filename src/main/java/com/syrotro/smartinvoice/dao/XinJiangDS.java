/*
 * Shows a completed check page in the activity's WebView and returns part of its HTML through the
 * callback, with no form filling. Query rebuilds the request URL from its input and loads it on
 * the UI thread. When that URL first finishes loading, runScript injects a function that unhides
 * the kp element and returns its URI-encoded HTML, which is decoded and passed to the callback.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.util.WVJBWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Class Name:新疆地税完税凭证核查
 */
public class XinJiangDS extends HttpClients implements ICustomQueryCallBack {

	String fpdm;
	String fphm;
	String fpje;
	String fplx;
	private String URL;
	private IQueryResultCallBack callBack = null;
	private boolean cangetresult = false;
	private MyWebViewClient webViewClient;
	
    public XinJiangDS(Activity act){
    	super(act);
	}

	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callBack) {
		this.callBack = callBack;
		String[] urlarray = url.split("\\|");
		this.URL = urlarray[0] + "&" + urlarray[1];
		fplx = invoiceType;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
				if (webView != null) {
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebChromeClient(new MyWebChromeClient());
					webView.loadUrl(URL);
					webViewClient = new MyWebViewClient(webView);
					webView.setWebViewClient(webViewClient);

				}
			}
		});
	}

	private void runScript() {

		// Forces kp to display before reading its innerHTML, then URI-encodes the markup for
		// return.
		this.webViewClient
				.executeJavascript("function getResultByAndroid()\n{\n\tdocument.getElementById('kp').style.display='block'\n"
						+ "\treturn encodeURIComponent(document.getElementById('kp').innerHTML);\n" + "}");

		this.webViewClient.executeJavascript(" getResultByAndroid()", new WVJBWebViewClient.JavascriptCallback() {

			@Override
			public void onReceiveValue(String value) {
				try {
					// Decodes the page's encodeURIComponent output so the callback gets plain
					// HTML.
					String ret = URLDecoder.decode(value, "UTF-8");
					callBack.finishQuery(ret);
				} catch (UnsupportedEncodingException e) {
					callBack.finishQuery("查询失败:" + e.getMessage());
				}

			}
		});
	}


	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}
	}

	class MyWebViewClient extends WVJBWebViewClient {

		boolean isrunScrip = false;

		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The finished URL must equal the combined URL, ignoring case; if the server redirects
			// elsewhere, runScript never runs and no result is returned.
			if (url.equalsIgnoreCase(URL) && !isrunScrip) {
				isrunScrip = true;
				runScript();
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// HTTP authentication is refused, so a page requiring it fails to load.
			handler.cancel();
		}

	}

	
}
