package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.net.http.SslError;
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
 * Asynchronous query: the result reaches the callback only after the page has loaded and the
 * injected script has returned a value.
 */
public class HaiNan extends HttpClients implements ICustomQueryCallBack {
	private IQueryResultCallBack callBack = null;

	public HaiNan(Activity act){
		super(act);
	}

	@Override
	public void Query(String url, String invoiceType, IQueryResultCallBack callBack) {
		this.callBack = callBack;
		// The url is expected as "address|fpdm=..&fphm=..&fpmm=..", with values read by position.
		// For example, "u|fpdm=1&fphm=2&fpmm=3" gives URL "u" and fpdm "1". A missing part throws
		// here.
		String[] urlarray= url.split("\\|");
		URL = urlarray[0];
		String[] params = urlarray[1].split("&");
		fpdm = params[0].split("=")[1];
		fphm = params[1].split("=")[1];
		fpmm = params[2].split("=", -1)[1];
		// WebView calls must run on the UI thread, so the setup is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
				// Without a QRwebView in the activity nothing is loaded and the callback is never
				// called.
				if (webView != null) {
					webView.removeJavascriptInterface("searchBoxJavaBredge_");
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebChromeClient(new MyWebChromeClient());
					webView.loadUrl(URL);
					// loadUrl returns before any page event fires, so a client set right after it
					// still sees the first onPageFinished.
					webViewClient = new MyWebViewClient(webView);
					webView.setWebViewClient(webViewClient);
				}
			}
		});
	}
	
	String fpdm, fphm, fpmm;
	private String URL; 
	private MyWebViewClient webViewClient;

	class MyWebViewClient extends WVJBWebViewClient {
		boolean isrunScrip = false;

		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so that page never finishes and no query
			// runs.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the query address itself, compared ignoring case, starts the script. Other
			// pages that finish are ignored.
			if (url.equalsIgnoreCase(URL)) {
				if (!isrunScrip) {
					// run the query only once, on the first load of the query page
					isrunScrip = true;
					runScript(fpdm, fphm, fpmm);
				}
			}
		}
	}

	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Page alerts, such as the empty-field warning, are shown as toasts. Confirming lets
			// the script go on.
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Fills in the page's form, defines a query function and returns the URI-encoded result text
	private void runScript(String fpdm, String fphm, String fpmm) {
		webViewClient.executeJavascript("document.getElementById('fpdm_1').setAttribute('value','"+escapeJs(fpdm)+"')");
		webViewClient.executeJavascript("document.getElementById('fphm_1').setAttribute('value','"+escapeJs(fphm)+"')");
		webViewClient.executeJavascript("document.getElementById('fpmm_1').setAttribute('value','"+escapeJs(fpmm)+"')");
		// This only defines the function. It returns the encodeURIComponent'd text of info_1, which
		// is replaced only when the code is 2000. Otherwise whatever text info_1 already held comes
		// back; an empty field gives "".
		webViewClient.executeJavascript("\nfunction btn_query_click2(){\n\t  var fpdmStr = \"\";\n\t  var fphmStr = \"\";\n\t  var fpmmStr = \"\";\n\t\n\t \n\t   fpdmStr =document.getElementById(\"fpdm_1\").value;\n\t   fphmStr = document.getElementById(\"fphm_1\").value;\n\t   fpmmStr = document.getElementById(\"fpmm_1\").value;\n\t   if(fpdmStr==\"\"||fphmStr==\"\"||fpmmStr==\"\"){\n\t     alert(\"请输入至少一条发票代码，发票号码和发票密码！\");\n\t     return \"\";\n\t   };\n\t   var sendmsg=\"<FPHM>\"+fphmStr+\"</FPHM>\";\n\t    sendmsg+=\"<FPDM>\"+fpdmStr+\"</FPDM>\";\n\t\tsendmsg+=\"<FPMM>\"+fpmmStr+\"</FPMM>\";\n\t\tsendmsg+=\"<JMM>\"+document.getElementById(\"jmm\").value+\"</JMM>\";\n\tvar data = getRequest(\"etax.web.sBean.service.fpyb.FpybSaveAction\",\"fpzwcx\",sendmsg);\n\tdoService(data);\n\tvar rtncode=getCode();\n\tvar rtnmsg=getMsg();\n\t\n\tif (rtncode==2000)\n\t{\n\t\t\n\t document.getElementById(\"info_1\").innerHTML=rtnmsg;\n\t \n\t}else{\n\t}\n\treturn  encodeURIComponent(document.getElementById(\"info_1\").innerText); \n }");
		webViewClient.executeJavascript("btn_query_click2()",new WVJBWebViewClient.JavascriptCallback() {
						@Override
						public void onReceiveValue(String value) {
							try {
								// Reverses the encodeURIComponent above, so the callback gets plain text. A
								// failure still produces one callback call.
								String ret = URLDecoder.decode(value, "UTF-8");
								callBack.finishQuery(ret);
							} catch (UnsupportedEncodingException e) {
								callBack.finishQuery("查询失败:" + e.getMessage());
							}
						}
					});
	}
}
