/*
 * Checks an invoice by loading a form page in the activity's WebView, choosing a category and
 * filling code, number and amount through injected JavaScript, then returning the result HTML
 * through the callback. Query parses the input and loads the page on the UI thread. The first
 * finish of the start URL runs runScript, which fills and submits the form; the submit callback
 * sets cangetresult. A later page finish whose URL starts with the start URL and contains
 * "jsessionid" consumes that flag and calls getResult, which decodes the scraped HTML and passes
 * it to the callback.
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

import org.json.JSONObject;

/**
 * Class Name:新疆增值税国地税通用检查
 */
public class XinJiang extends HttpClients implements ICustomQueryCallBack {

	String fpdm;
	String fphm;
	String fpje;
	String fplx;
	private String URL;
	private IQueryResultCallBack callBack = null;
	/**
	 * Set by the submit callback and cleared when results are read, so getResult runs at most once
	 * per submit.
	 */
	private boolean cangetresult = false;
	private MyWebViewClient webViewClient;
	
    public XinJiang(Activity act){
    	super(act);
	}
	
	
	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callBack) {
		this.callBack = callBack;
		String[] urlarray = url.split("\\|");
		this.URL = urlarray[0];
		String[] params = urlarray[1].split("&");
		this.fpdm = params[0].split("=")[1];
		this.fphm = params[1].split("=")[1];
		// The amount is optional; with fewer than three params fpje keeps its previous value,
		// which is null on a new instance.
		if(params.length>=3){
			// A limit of -1 keeps trailing empty strings, so "kpje=" yields "" instead of a
			// one-element array.
			this.fpje = params[2].split("=", -1)[1];
		}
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

	private void runScript(String fpdm, String fphm, String fpje, String invoiceType) {
		// Each listed prefix clicks one category radio; an unlisted prefix clicks none and leaves
		// the page's current selection.
		if (invoiceType.startsWith("1650002")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb1').click()");
		} else if (invoiceType.startsWith("1650003")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb2').click()");
		} else if (invoiceType.startsWith("1650006")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb3').click()");
		} else if (invoiceType.startsWith("1650007")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb4').click()");
		} else if (invoiceType.startsWith("1650008")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb7').click()");
		} else if (invoiceType.startsWith("1650009")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb8').click()");
		} else if (invoiceType.startsWith("1650010")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb10').click()");
		} else if (invoiceType.startsWith("1650011")) {
			this.webViewClient.executeJavascript("document.getElementById('fplb9').click()");
		}

		this.webViewClient
				.executeJavascript("document.getElementById('fpdm').setAttribute('value'," + JSONObject.quote(fpdm) + ")");
		this.webViewClient
				.executeJavascript("document.getElementById('fphm').setAttribute('value'," + JSONObject.quote(fphm) + ")");
		// The amount input is left untouched for prefixes 1650003 and 1650011.
		if (!invoiceType.startsWith("1650003") && !invoiceType.startsWith("1650011")) {
			this.webViewClient
					.executeJavascript("document.getElementById('kpje').setAttribute('value'," + JSONObject.quote(fpje) + ")");
		}
		// The result callback of the submit click is what allows a following page finish to read
		// results.
		this.webViewClient.executeJavascript("document.getElementById('sbt').click()", new WVJBWebViewClient.JavascriptCallback() {

			@Override
			public void onReceiveValue(String value) {
				cangetresult = true;

			}
		});
	}



	private void getResult() {

		// Returns the encoded innerHTML of the cxjg element when present, otherwise that of the
		// first kf_list element.
		this.webViewClient.executeJavascript("function getResultbyAndroid() {\n"
				+ "    if (document.getElementById(\"cxjg\")) {\n"
				+ "        return encodeURIComponent(document.getElementById(\"cxjg\").innerHTML)\n" + "    } else {\n"
				+ "        return encodeURIComponent(document.getElementsByClassName(\"kf_list\")[0].innerHTML)\n"
				+ "    }\n" + "\n" + "}");

		this.webViewClient.executeJavascript(" getResultbyAndroid()", new WVJBWebViewClient.JavascriptCallback() {

			@Override
			public void onReceiveValue(String value) {
				try {
					// Reverses the page's encodeURIComponent so the callback receives plain HTML.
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
			// The case-insensitive whole-URL match plus the flag make the form fill once, on the
			// first load of the start page.
			if (url.equalsIgnoreCase(URL) && !isrunScrip) {
				isrunScrip = true;
				runScript(fpdm, fphm, fpje, fplx);
			} 			
			// The result page is recognised by sharing the start URL prefix and carrying a
			// jsessionid; clearing the flag first stops later loads from reading again.
			if (url.startsWith(URL) && url.contains("jsessionid") && cangetresult) {
				cangetresult = false;
				getResult();
			}

		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			handler.cancel();
		}

	}

	
}
