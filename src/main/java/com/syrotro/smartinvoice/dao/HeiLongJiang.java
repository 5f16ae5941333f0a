/*
 * Drives a page in the activity's WebView to query one invoice. Query splits a "pageUrl|k=v&..."
 * string into the page URL and positional field values, then loads the page on the UI thread with
 * its own chrome and view clients. When the page first finishes loading, runScript fills the form
 * inputs through JavaScript and calls the page's rowAdd and startRequest. After that, each loaded
 * resource whose URL contains the result servlet path schedules getResult four seconds later,
 * which reads the result table's text and passes it, decoded, to the callback given to Query.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.util.WVJBWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HeiLongJiang extends HttpClients implements ICustomQueryCallBack {

	private String URL;
	String skskjbh;
	String kprq;
	String fpdm;
	String fphm;
	String kpje;
	String fpskm;
	String xhdwswdjdm;
	String fplx;
	private IQueryResultCallBack callBack = null;
	private boolean cangetresult=false;
	
	public HeiLongJiang(Activity act) {
		super(act);
	}

	@Override
	public void Query(String url,String fplxdm,IQueryResultCallBack callBack) {
		fplx=fplxdm;
		this.callBack = callBack;
		
		// Text before the first "|" is the page URL and the text after it holds the query fields;
		// a string with no "|" makes urlarray[1] throw.
		String []urlarray=url.split("\\|");
		URL=urlarray[0];
		String params=urlarray[1];
		
		// Values are taken by position and key names are ignored, so for "fpdm=A&fphm=B" p[0]
		// gives "A" and p[1] gives "B".
		String[] p=params.split("&");

		if (fplxdm.startsWith("1230004")) {
			fpdm=p[0].split("=")[1];
			fphm=p[1].split("=")[1];
		}
		else if (fplxdm.startsWith("1230002"))
		{
			// The -1 limit keeps a trailing empty value: "kprq=".split("=", -1) is ["kprq", ""],
			// while a plain split gives one element and index 1 throws, so fpdm and fphm must be
			// non-empty.
			skskjbh=p[0].split("=", -1)[1];
			kprq=p[1].split("=", -1)[1]; 
			fpdm=p[2].split("=")[1];
			fphm=p[3].split("=")[1];
			kpje=p[4].split("=", -1)[1];
			fpskm=p[5].split("=", -1)[1];
			xhdwswdjdm=p[6].split("=", -1)[1];
		}
		
		// WebView calls must run on the UI thread. A new MyWebViewClient is made for each query,
		// so its run-once flag starts false each time.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView mWebView = (WebView) activity.findViewById(R.id.QRwebView);
				if (mWebView!=null) {
					WebSettings settings = mWebView.getSettings();
					
					settings.setJavaScriptEnabled(true);
					mWebView.setWebChromeClient(new MyWebChromeClient());
					mWebView.loadUrl(URL);

					webViewClient = new MyWebViewClient(mWebView);
					mWebView.setWebViewClient(webViewClient);
				}
			}
		});
	}
	
	private MyWebViewClient webViewClient;

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// The alert is shown as a toast and confirmed at once, and returning true suppresses
			// the default dialog so the page is not blocked.
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}
	}

	class MyWebViewClient extends WVJBWebViewClient {

		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load rather than proceeding.
			handler.cancel();
		}
		
		
		boolean isrunScrip=false;
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			
			// A read is triggered only after the form script has run, and every matching resource
			// load schedules its own delayed getResult.
			if (isrunScrip) {
				
				if (url.contains("fpcx/fpServletSwjgdk.do")) {
					  new Handler().postDelayed(new Runnable(){
						    public void run() {
						    	getResult();
						    }
						 }, 4000);
				}
				
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The script runs only once, and only when the finished URL matches the configured
			// page URL ignoring case.
			if (url.equalsIgnoreCase(URL))
			{
				if (!isrunScrip)
				{
					isrunScrip=true;
					runScript();
				}
			}
			
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// HTTP authentication requests are declined, so such pages do not load.
			handler.cancel();
		}
		
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again. For example, "a'b" becomes "a\'b", and a null value is concatenated as
		// the text null.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private void runScript() {
		// If the type prefix matches neither branch, no fields are set, but rowAdd and
		// startRequest still run.
		if (fplx.startsWith("1230002"))
		{
			webViewClient.executeJavascript("document.getElementById('skskjbh').setAttribute('value','"+escapeJs(skskjbh)+"')");
			webViewClient.executeJavascript("document.getElementById('kprq').setAttribute('value','"+escapeJs(kprq)+"')");
			webViewClient.executeJavascript("document.getElementById('fpdm').setAttribute('value','"+escapeJs(fpdm)+"')");
			webViewClient.executeJavascript("document.getElementById('fphm').setAttribute('value','"+escapeJs(fphm)+"')");
			webViewClient.executeJavascript("document.getElementById('kpje').setAttribute('value','"+escapeJs(kpje)+"')");
			webViewClient.executeJavascript("document.getElementById('fpskm').setAttribute('value','"+escapeJs(fpskm)+"')");
			webViewClient.executeJavascript("document.getElementById('xhdwswdjdm').setAttribute('value','"+escapeJs(xhdwswdjdm)+"')");
			
		}
		 else if (fplx.startsWith("1230004"))
		 {
			 webViewClient.executeJavascript("document.getElementById('fpdm').setAttribute('value','"+escapeJs(fpdm)+"')");
			 webViewClient.executeJavascript("document.getElementById('fphm').setAttribute('value','"+escapeJs(fphm)+"')");
		 }
		 
		 // This runs after the fields are set, so the page's request sees the filled values.
		 webViewClient.executeJavascript("rowAdd()\nstartRequest()");
	}

	private void getResult() {
		// Defines getResult in the page first. The URI encoding carries the table text across the
		// bridge, and URLDecoder.decode reverses it below.
		webViewClient.executeJavascript("function getResult()\n{\n  return encodeURIComponent( document.getElementById('main_table').innerText) \n}");
		
		 webViewClient.executeJavascript("getResult()", new WVJBWebViewClient.JavascriptCallback() {
		 @Override
		 public void onReceiveValue(String result) {
		 try {
			    String dresult=URLDecoder.decode(result, "UTF-8");
			 
				HeiLongJiang.this.callBack.finishQuery(dresult);
				
              }
		 catch (UnsupportedEncodingException e1) {
				// Only an unsupported encoding reaches here. The callback then receives a
				// failure-prefixed message with the exception text instead of the table text.
				HeiLongJiang.this.callBack.finishQuery("查询失败:"+e1.getMessage());
			}
		 }
		 });
	}

}
