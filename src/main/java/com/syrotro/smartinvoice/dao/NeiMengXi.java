/*
 * Looks up an invoice in a WebView. Query splits its url argument, loads the page on the UI thread
 * and installs clients whose callbacks read the fields Query set. When that page first finishes
 * loading, runScript fills the two inputs, defines querybyAjax and starts it. The script posts its
 * response back through the android.callback handler, which URL-decodes it and passes it to
 * callBack.finishQuery, and page alerts show as toasts.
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

/**
 * 内蒙版税务发票查询
 */

public class NeiMengXi extends HttpClients implements ICustomQueryCallBack  {

	private String URL;
	String fpdm;
	String fphm;
	private MyWebViewClient webViewClient;
	private IQueryResultCallBack callBack=null; 

	public NeiMengXi(Activity act) {
		super(act);
	}

	@Override
	public void Query(String url, String invoiceType,
			IQueryResultCallBack callBack) {
		this.callBack=callBack;
		// Expects pageUrl|fpdm=X&fphm=Y with fpdm first. For "page|fpdm=123&fphm=456", URL is
		// "page", fpdm is "123" and fphm is "456"; a missing part throws
		// ArrayIndexOutOfBoundsException.
		String[] urlarray = url.split("\\|");
		URL = urlarray[0];
		String[] params = urlarray[1].split("&");
		fpdm = params[0].split("=")[1];
		fphm = params[1].split("=")[1];
		// A WebView may only be used on the UI thread. If the layout has no QRwebView, nothing
		// loads and callBack is never called.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				final WebView webView = (WebView) activity
						.findViewById(R.id.QRwebView);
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

	// 转义JS单引号字符串中的特殊字符
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the escapes added afterwards are not escaped
		// again; for example, a'b becomes a\'b inside the single-quoted literal.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// 需要注入页面的JS
	private void runScript(String fpdm, String fphm) {
		this.webViewClient.executeJavascript("document.getElementById('fpdm').setAttribute('value','" + escapeJs(fpdm) + "')");	
		this.webViewClient.executeJavascript("document.getElementById('fphm').setAttribute('value','" + escapeJs(fphm) + "')");	
		this.webViewClient.executeJavascript("function querybyAjax()\n" +
									  "{\n" +
										"\t$(\"#result\").html(\"<font color='red'>正在查询，请耐心等待...</font>\");\n" +
										"\t$(\":button[value='查 询']\").attr(\"disabled\",true);\n" +
										"\t$.ajax({\n" +
											"\t\ttype:\"post\",\n" +
											"\t\turl:\"http://www.nmds.gov.cn:9999/q9527.jsp?fpdm=\"+$(\"#fpdm\").val()+\"&fphm=\"+$(\"#fphm\").val()+\"&t=\"+new Date(),\n" +
											"\t\tsuccess: function(msg){\n" +
												"\t\t\t$(\"#result\").html(msg);\n" +
            "      window.WVJBInterface.onResultForScript('android.callback',encodeURIComponent(msg))\n"+
												"\t\t},\n" +
												"\t\terror:function(){\n" +
												"\t\t\t$(\"#result\").html(\"\");\n" +
            "       window.WVJBInterface.onResultForScript('android.callback',encodeURI('查询有误'))\n"+
												"\t\t},\n" +
												"\t\tcomplete:function(){\n" +
													"\t\t\t$(\":button[value='查 询']\").attr(\"disabled\",false);\n" +
  												"\t\t}\n" +
											"\t});\n" +
									  "}");	
		// The handler name must match the one the injected script passes to onResultForScript.
		// Success sends encodeURIComponent(msg), which turns + into %2B, so the +-to-space rule of
		// URLDecoder leaves the text intact.
		this.webViewClient.executeAsyJavascript("querybyAjax()",
				"android.callback", new WVJBWebViewClient.JavascriptCallback() {

					public void onReceiveValue(String value) {
						String ret;
						try {
							ret = URLDecoder.decode(value,"UTF-8");
							callBack.finishQuery(ret);
						} catch (UnsupportedEncodingException e) {
							callBack.finishQuery("查询失败:"+e.getMessage());
						}
					}
				});
	}
	

	// 页面加载完成后注入查询脚本的WebViewClient
		class MyWebViewClient extends WVJBWebViewClient {

			/**
			 * Stops the script from being injected again if the same URL finishes loading a second
			 * time.
			 */
			boolean isrunScrip = false;
			public MyWebViewClient(WebView webView) {
				super(webView);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {

				// Every certificate error cancels the load instead of letting it proceed.
				handler.cancel();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url.equalsIgnoreCase(URL)&&!isrunScrip) {
					isrunScrip = true;
					runScript(fpdm,fphm);
				}
			}

		}
		
		// 以Toast显示页面alert的WebChromeClient
		class MyWebChromeClient extends WebChromeClient {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				// confirm releases the page script that is waiting on the alert, and returning
				// true stops the WebView from showing its own dialog.
				result.confirm();
				return true;
			}
		}

}
