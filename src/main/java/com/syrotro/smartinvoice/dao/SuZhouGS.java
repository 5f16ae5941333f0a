/*
 * Looks up an invoice on a web form inside the shared WebView with id QRwebView. Query parses the
 * invoice fields and loads the form page. The first finished load of that page fills three fields
 * and submits the form. The next finished page whose address contains the session path has a fixed
 * table read out, and its HTML goes to the callback. The cangetresult flag carries state between
 * these two page loads.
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

public class SuZhouGS extends HttpClients implements
		ICustomQueryCallBack {

	private String URL;

	private MyWebViewClient webViewClient;

	String fpdm, fphm, nsrsbh;

	private IQueryResultCallBack callBack = null;
	
	/**
	 * Set by runScript after submitting and cleared when the result is read. As a result, only the
	 * first matching page after a submit is read.
	 */
	private boolean cangetresult=false;

	public SuZhouGS(Activity act) {
			super(act);
	}

	// 转义后再拼入JavaScript单引号字符串，防止脚本注入
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}
	}

	@Override
	public void Query(String url, String invoiceType,
			IQueryResultCallBack callBack) {
		this.callBack = callBack;
		String[] urlarray = url.split("\\|");
		URL = urlarray[0];
		String[] params = urlarray[1].split("&");
		fpdm = params[0].split("=")[1];
		fphm = params[1].split("=")[1];
		// The -1 limit keeps an empty trailing value, so "nsrsbh=" yields "" instead of an index
		// error.
		nsrsbh = params[2].split("=", -1)[1];

		activity.runOnUiThread(new Runnable() {

			public void run() {
				WebView webView = (WebView) activity
						.findViewById(R.id.QRwebView);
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

	/**
	 * Fills the fields by name through the form's owning document, then submits the form.
	 * isrunScrip limits this to once per client.
	 */
	private void runScript() {
		webViewClient
				.executeJavascript("document.forms[0].ownerDocument.getElementsByName('zgh')[0].setAttribute('value','"
						+ escapeJs(fpdm) + "')");
		webViewClient
				.executeJavascript("document.forms[0].ownerDocument.getElementsByName('fphm')[0].setAttribute('value','"
						+ escapeJs(fphm) + "')");
		webViewClient
				.executeJavascript("document.forms[0].ownerDocument.getElementsByName('xhfnsrsbh')[0].setAttribute('value','"
						+ escapeJs(nsrsbh) + "')");
		webViewClient
				.executeJavascript("tfpzwcx_Form.submit();");
		cangetresult=true;
	}

	/**
	 * The table HTML is URI-encoded in the page so it survives the script bridge, then decoded as
	 * UTF-8. If decoding throws, the callback is not called.
	 */
	private void getResult() {
		// 苏州国税的结果在页面下标为8的表格内
		webViewClient
		.executeJavascript("eval('encodeURIComponent(document.getElementsByTagName(\"table\")[8].outerHTML)') ",
					new WVJBWebViewClient.JavascriptCallback() {
						@Override
						public void onReceiveValue(String value) {
							try {
								String ret = URLDecoder.decode(value, "UTF-8");
								callBack.finishQuery(ret);
							} catch (UnsupportedEncodingException e) {
								
								}
							}
						});
	}

	/**
	 * 体现WebView的WVJBWebViewClient对象
	 */
	class MyWebViewClient extends WVJBWebViewClient {
		boolean isrunScrip = false;

		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The page address is compared case-insensitively with the one Query loaded.
			if (url.equalsIgnoreCase(URL) && !isrunScrip) {
				isrunScrip = true;
				runScript();
			}

			// A result page reached by some other path than runScript is ignored, because
			// cangetresult is false.
			if (url.contains("tax/fpzwcx.do;jsessionid")&&cangetresult) {
				cangetresult=false;
				getResult();
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// HTTP authentication requests are cancelled, so such pages do not load.
			handler.cancel();
		}

	}
}
