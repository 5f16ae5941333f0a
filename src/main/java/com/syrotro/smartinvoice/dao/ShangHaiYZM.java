/*
 * Runs an invoice lookup on a site that needs a captcha, using the shared WebView with id
 * QRwebView. DisplayYZM loads the captcha page. When that page finishes loading, its element with
 * id code is moved to the top-left corner so it shows in the small view. Query then installs a
 * fresh client on the same page, fills the form fields by script and calls the page's chaxun().
 * When the result resource loads, the result table's HTML is read back and passed to the callback.
 */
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

public class ShangHaiYZM extends HttpClients implements IYZMHandler,ICustomQueryCallBack {

	/**
	 * Set by DisplayYZM to the captcha page address, then overwritten by Query with the part
	 * before '|'. onPageFinished compares finished loads against it.
	 */
	private String URL;
	private MyWebViewClient webViewClient;
	
	private String fpdm;
	
	private String fphm;
	
	private String nsrsbh;
	
	private IQueryResultCallBack callBack;
	
	private String yzm;
	
	private static int WEBCLIENTTAG=1;
		
	/**
	 * Both flags are latched true by DisplayYZM and Query and never reset here. They decide which
	 * MyWebViewClient callback acts.
	 */
	private boolean isyzm=false;
	private boolean isjg=false;
	
	public ShangHaiYZM(Activity act ) {
		super(act);
	}
	
	// 转义后再拼入JavaScript单引号字符串，防止脚本注入
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled. For example, O'Neil becomes O\'Neil and stays inside the single-quoted
		// script literal.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Shows a page alert() as a toast. Confirming the result and returning true lets the page
	 * script continue without the default dialog.
	 */
	class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            result.confirm();
            return true;
        }
    }
	
	@Override
	public void DisplayYZM(String url, String invoiceType) {
		isyzm=true;
		URL= url;
		// WebView calls must run on the UI thread, so the load and client setup are posted there.
		activity.runOnUiThread(new Runnable () {

			public void run() {
				WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
				if(webView!=null){
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebChromeClient(new MyWebChromeClient());
					webView.loadUrl(URL);
			        webViewClient = new MyWebViewClient(webView);
			        webView.setWebViewClient(webViewClient);
				}

			}
			
		});	
	}

	@Override
	public float getWidth() {
		return (float) 150.0;
	}

	@Override
	public float getHeight() {
		return (float) 80.0;
	}

	    
	    @Override
		public void Query(String url, String invoiceType,IQueryResultCallBack callBack) {
	    	isjg=true;
			this.callBack = callBack;
			// Fields are read by position from "address|k=v&k=v&k=v&k=v". A plain split drops
			// trailing empty strings, so "fpdm=" fails at index 1. The -1 limit keeps them, so
			// "yzm=" yields "".
			String[] urlarray=url.split("\\|");
			URL=urlarray[0];
			String[] params=urlarray[1].split("&");
			fpdm=params[0].split("=")[1];
			fphm=params[1].split("=")[1];
			nsrsbh=params[2].split("=", -1)[1];
			yzm=params[3].split("=", -1)[1];
			activity.runOnUiThread(new Runnable () {

				@Override
				public void run() {
					WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
			        // The new client starts with isrunScript false, which lets onLoadResource read
			        // the result once. No reload happens here, so the script acts on the captcha
			        // page already shown.
			        webViewClient = new MyWebViewClient(webView);
			        webView.setWebViewClient(webViewClient);
					String js="document.getElementById('invoiceNo').setAttribute('value','"+escapeJs(fpdm)+"')\n" +
							 		"document.getElementById('fphm').setAttribute('value','"+escapeJs(fphm)+"')\n" +
							 		"document.getElementById('revenueRegisterId').setAttribute('value','"+escapeJs(nsrsbh)+"')\n" +
							 		"document.getElementById('yzm').setAttribute('value','"+escapeJs(yzm)+"')\n" +
							 		"chaxun()";
					webViewClient.executeJavascript(js);
				}
				
			});	
			
		}
	    
	    	    
	    private void showYZM(){
	    	String js="function showYzmCode()\n" +
	    			         "{\n" +
	    			           "    var yzmdoc= document.getElementById(\"code\");\n"+
	    					   "    yzmdoc.style.position = \"absolute\";" +
	    					   "    yzmdoc.style.left=\"0px\";\n" +
	    					   "    yzmdoc.style.top=\"0px\";\n" +
	    					   "    yzmdoc.style.width=\"70px\";\n" +
	    					   "    yzmdoc.style.height=\"40px\";\n" +
	    					 "}\n" +
	    					 "showYzmCode();";
        	webViewClient.executeJavascript(js);
		}
	    /**
	     * 体现WebView的WVJBWebViewClient对象
	     */
	    class MyWebViewClient extends WVJBWebViewClient {
	    	boolean isrunScript=false;
		 	public MyWebViewClient(WebView webView) {
		        super(webView);
		    }
		 	@Override
		 	public void onReceivedSslError(WebView view,
		 					SslErrorHandler handler, SslError error) {
		 				// Any certificate error cancels the load.
		 				handler.cancel();
		 			}
		 	@Override
		 	public void onLoadResource(WebView view, String url) {
		 		super.onLoadResource(view, url);
		 		// The result table's HTML is URI-encoded in the page and decoded here as UTF-8, so
		 		// the callback receives plain HTML.
		 		if(url.contains("WSBSfpcxCtrl-fpcxYzfpisZx.pfv")) {
		 			if(!isrunScript&&isjg){
		 				isrunScript=true;
			 			String js="function getResult()\n" +
			    				 		"{\n" +
			    				 		"  return encodeURIComponent(document.getElementsByTagName(\"table\")[11].outerHTML) \n" +
			    				 		"}";
						webViewClient.executeJavascript(js);
						webViewClient.executeJavascript("getResult()", new JavascriptCallback() {
							@Override
							public void onReceiveValue(String value) {
								try {
									String ret=URLDecoder.decode(value, "UTF-8");
									callBack.finishQuery(ret);
								} catch (UnsupportedEncodingException e) {
									callBack.finishQuery("查询失败:"+e.getMessage());
								}							
							}
						});
		 			}
		 			
		 		}
		 	}
			@Override
			 public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Acts only after DisplayYZM, on the first finished load of the captcha page in
				// this client.
				if(url.equalsIgnoreCase(URL)&&!isrunScript&&isyzm){
					isrunScript=true;
					showYZM();
				}
			 }
			 
	    }
	    
}
