package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.net.http.SslError;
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

import org.json.JSONObject;

/**
 * Drives the query page inside the activity's WebView. DisplayYZM loads the page and pins the
 * check-code image to the top-left corner. Query fills in the page form and runs its scripts, and
 * the result table text goes to the callback.
 */
public class HeiLongJianGYZM extends HttpClients implements IYZMHandler,ICustomQueryCallBack {
	/*JavaScript处理核心类*/
	private MyWebViewClient webViewClient;
	// 查询页面地址
	private String URL;
	// 标识
	private static int WEBCLIENTTAG = 1;
	/**
	 * isyzm is set only by DisplayYZM and isjg only by Query; DisplayYZM clears isjg, so a captcha
	 * shown after a query is not taken for its result. They decide which WebView callback acts.
	 */
	private boolean isyzm=false;
	private boolean isjg=false;
	private IQueryResultCallBack callBack;
	private String fpdm;
	private String fphm;
	private String yzm;

	/**
	 * 构造
	 * @param act
	 */
	public HeiLongJianGYZM(Activity act)
	{
		super(act);
	}
	
	@Override
	public void DisplayYZM(String url, String invoiceType) {
		isyzm=true;
		isjg=false;
		URL = url;
		// The WebView is touched only on the UI thread. If the view is absent, nothing loads.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
				if (webView != null) {
					WebSettings wvset = webView.getSettings();
					wvset.setJavaScriptEnabled(true); // 支持JavaScript脚本
					webView.setWebChromeClient(new MyWebChromeClient());
					webView.loadUrl(URL);
					// A new client starts with isrunScript false, so each call's script can fire
					// once.
					webViewClient = new MyWebViewClient(webView);
					webView.setWebViewClient(webViewClient);
				}
			}
		});
	}

	@Override
	public float getWidth() {
		return 100;
	}
	@Override
	public float getHeight() {
		return 20;
	}
	
	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callback) {
		isjg=true;
		callBack=callback;
		String[] urlarray = url.split("\\|");
		URL=urlarray[0];
		String[] params=urlarray[1].split("&");
		fpdm=params[0].split("=")[1];
		fphm=params[1].split("=")[1];
		yzm=params[2].split("=", -1)[1];
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) activity.findViewById(R.id.QRwebView);
				webViewClient = new MyWebViewClient(webView);
				webView.setWebViewClient(webViewClient);
				// JSONObject.quote turns each value into a quoted, escaped JavaScript string
				// literal, so quotes in input cannot break the script.
				String execute="document.getElementById('fpdm').setAttribute('value',"+JSONObject.quote(fpdm)+")\n"+
						"document.getElementById('fphm').setAttribute('value',"+JSONObject.quote(fphm)+")\n"+
						"document.getElementsByName('rand')[0].setAttribute('value',"+JSONObject.quote(yzm)+")\n"+
						"rowAdd()\n"+
						"startRequest()";		
				webViewClient.executeJavascript(execute);
			}
		});
	}

	private void showYZM()
	{
		 String execute=	  "function showYzmCode()\n"
                +"{\n"
                +"    var yzmdoc= document.getElementsByName(\"sassrand\")[0];\n"
                +"    yzmdoc.parentElement.setAttribute(\"onclick\",\"javascript:var dt=new Date();document.getElementsByName('sassrand')[0].src='YbImage.do?dt='+snow;\")\n" 
                +"    yzmdoc.style.position = \"absolute\";" 
                +"    yzmdoc.style.left=\"0px\";\n" 
                +"    yzmdoc.style.top=\"0px\";\n" 
        		+"}\n" 
        		+"showYzmCode();";
		webViewClient.executeJavascript(execute);
	}

	/*Web客户端*/
	class MyWebViewClient extends WVJBWebViewClient {
		boolean isrunScript = false;
		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel(); // 拒绝无效的证书
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);			
			// A reload of the check-code image after Query marks the point to read the result. It
			// is handled once per client.
			if (url.contains("fpcx/YbImage.do?") && !isrunScript && isjg)
			{
				 isrunScript =true;
				 // encodeURIComponent in the page and URLDecoder here carry the table text through the
				 // callback unchanged.
				 String execute = "function getResult()\n" 
				 +"{\n" 
				 +"  return encodeURIComponent( document.getElementById('main_table').innerText) \n" 
				 +"}";
				 webViewClient.executeJavascript(execute);
				 webViewClient.executeJavascript("getResult()", new WVJBWebViewClient.JavascriptCallback() {
						@Override
						public void onReceiveValue(String value) {
							try {
								String ret = URLDecoder.decode(value, "UTF-8");
								callBack.finishQuery(ret);
							} catch (UnsupportedEncodingException e) {
								callBack.finishQuery("查询失败:"+e.getMessage());
							}
						}
					});
				
			}
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Java调用页面上javascript脚本的方法 使页面显示验证码
			if (url.equalsIgnoreCase(URL) && !isrunScript && isyzm) {
				isrunScript = true;
				showYZM();
			}
		}

	}

	/*页面提示框以Toast显示*/
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			// Confirming the alert lets page scripts continue instead of waiting on a dialog.
			result.confirm();
			return true;
		}
	}

}
