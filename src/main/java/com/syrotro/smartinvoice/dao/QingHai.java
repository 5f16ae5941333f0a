/*
 * Parses "address|name=value&..." into the invoice code (its last 5 chars), number and payee name,
 * plus payer, amount and date for type prefix 2630001, then loads the address in the activity's
 * WebView on the UI thread. On the start page's first finish, runScript sets the invoice kind and
 * the form1 fields from escaped values. It then defines tosubmitbyAndroid in the page and calls it
 * asynchronously. That function posts the form and returns the URI-encoded response on the
 * 'android.callback' channel, and the response is decoded and passed to callBack. Page alerts
 * become toasts, and SSL errors cancel the load.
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
 * Like the other page-driven queries here, it keeps its parsed values in shared fields, so one
 * instance serves one query at a time.
 */
public class QingHai extends HttpClients implements ICustomQueryCallBack {

    private IQueryResultCallBack callBack = null;
    private String URL;

	public QingHai(Activity act) {
		super(act);
	}

	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callBack) {
		fplx=invoiceType;
		this.callBack=callBack;

		// 格式：查询地址|名=值&名=值...
		String[] urlarray = url.split("\\|");
		// A string with no "|" makes urlarray[1] below throw ArrayIndexOutOfBoundsException.
		URL = urlarray[0];
		
		String[] params = urlarray[1].split("&");
		
		// 只取发票代码后5位
		fpdm=params[0].split("=")[1];
		int fpdmlen=fpdm.length();
		// For example "1234567890" becomes "67890"; a code shorter than 5 chars gives a negative
		// start index and throws StringIndexOutOfBoundsException.
		fpdm =fpdm.substring(fpdmlen-5, fpdmlen);
		fphm=params[1].split("=")[1];
		
		// The -1 limit keeps an empty payee value as "" instead of dropping it and throwing.
		skfmc=params[2].split("=", -1)[1];
			// Only this kind needs six pairs; for other kinds fkfmc, kjje and kprq keep their
			// earlier values, null on a new instance.
			if(invoiceType.startsWith("2630001")){
				this.fkfmc=params[3].split("=", -1)[1];
				this.kjje=params[4].split("=", -1)[1];
				this.kprq=params[5].split("=", -1)[1];
			}
		 
		
		// WebView work has to run on the UI thread; if the activity has no QRwebView, nothing
		// happens and callBack is never called.
		activity.runOnUiThread(new Runnable() {
			public void run() {
		        WebView webView = (WebView)activity.findViewById(R.id.QRwebView);
		        if (webView != null){
		        	webView.getSettings().setJavaScriptEnabled(true);

		        	webView.setWebChromeClient(new MyWebChromeClient());

		        	webView.loadUrl(URL);

		    		webViewClient = new MyWebViewClient(webView);
		    		webView.setWebViewClient(webViewClient);
		        }
						
			}
		});
		

	}
	private MyWebViewClient webViewClient;
	
	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Runs once per client from onPageFinished, after webViewClient is set; an unmatched prefix
	 * leaves fpzl as the page had it, and the script below then alerts if it is empty.
	 */
	private void runScript(){
		// 按发票类型选择发票种类
		if (fplx.startsWith("2630001"))
			webViewClient.executeJavascript("form1.fpzl.value='2601'");
		else if (fplx.startsWith("2630002"))
			webViewClient.executeJavascript("form1.fpzl.value='299451275'");
		else if (fplx.startsWith("2630003"))
			webViewClient.executeJavascript("form1.fpzl.value='309147209'");
		else if (fplx.startsWith("2630004"))
			webViewClient.executeJavascript("form1.fpzl.value='141544571'");
		else if (fplx.startsWith("2630005"))
			webViewClient.executeJavascript("form1.fpzl.value='326651828'");
		
		// Values go through jsString because they are pasted inside single-quoted JavaScript
		// literals.
		webViewClient.executeJavascript("form1.fpdm.value='"+jsString(fpdm)+"'");
		webViewClient.executeJavascript("form1.fphm.value='"+jsString(fphm)+"'");
		webViewClient.executeJavascript("form1.skfmc.value='"+jsString(skfmc)+"'");
		// These three fields are filled only for the kind mapped to '2601', which is also the one
		// kind the page script checks and posts them for.
		if (fplx.startsWith("2630001")){
			webViewClient.executeJavascript("form1.fkfmc.value='"+jsString(fkfmc)+"'");
			webViewClient.executeJavascript("form1.kjje.value='"+jsString(kjje)+"'");
			webViewClient.executeJavascript("form1.kprq.value='"+jsString(kprq)+"'");
		}
		
		
		// 校验表单并提交，结果通过 android.callback 回传
		String js="function tosubmitbyAndroid() {\n" +
				"\n" +
				"\tif (form1.fpzl.value == \"\") {\n" +
				"\t\talert(\"请选择发票种类\");\n" +
				"\t\treturn;\n" +
				"\t}\n" +
				"\tif (form1.fpdm.value == \"\" || form1.fpdm.lenght > 6) {\n" +
				"\t\talert(\"请输入发票代码后5位\");\n" +
				"\t\treturn;\n" +
				"\t}\n" +
				"\tif (form1.fphm.value == \"\") {\n" +
				"\t\talert(\"请输入发票号码\");\n" +
				"\t\treturn;\n" +
				"\t}\n" +
				"\tif (form1.skfmc.value == \"\") {\n" +
				"\t\talert(\"请输入收款方名称\");\n" +
				"\t\treturn;\n" +
				"\t}\n" +
				"\tif (form1.fpzl.value == '2601') {\n" +
				"\t\tif (form1.fkfmc.value == \"\") {\n" +
				"\t\t\talert(\"请输入付款方名称\");\n" +
				"\t\t\treturn;\n" +
				"\t\t}\n" +
				"\t\tif (form1.kjje.value == \"\") {\n" +
				"\t\t\talert(\"请输入开具金额\");\n" +
				"\t\t\treturn;\n" +
				"\t\t}\n" +
				"\t\tif (form1.kprq.value == \"\") {\n" +
				"\t\t\talert(\"请输入开票日期\");\n" +
				"\t\t\treturn;\n" +
				"\t\t}\n" +
				"\t}\n" +
				"\tvar wherestr = \"\";\n" +
				"\n" +
				"\tif (form1.fpdm.value != \"\") {\n" +
				"\t\twherestr += \"fpdm=\" + form1.fpdm.value;\n" +
				"\t}\n" +
				"\n" +
				"\tif (form1.fphm.value != \"\") {\n" +
				"\t\twherestr += \"&fphm=\" + form1.fphm.value;\n" +
				"\t}\n" +
				"\n" +
				"\tif (form1.skfmc.value != \"\") {\n" +
				"\t\twherestr += \"&skfmc=\" + encodeURIComponent(form1.skfmc.value);\n" +
				"\t}\n" +
				"\tif (form1.fpzl.value != '2601') {\n" +
				"\t\tif (form1.fpzl.value != \"\") {\n" +
				"\t\t\twherestr += \"&fpzl=\" + form1.fpzl.value;\n" +
				"\t\t}\n" +
				"\t}\n" +
				"\tif (form1.fpzl.value == '2601') {\n" +
				"\n" +
				"\t\tif (form1.fkfmc.value != \"\") {\n" +
				"\t\t\twherestr += \"&fkfmc=\" + encodeURIComponent(form1.fkfmc.value);\n" +
				"\t\t}\n" +
				"\n" +
				"\t\tif (form1.kjje.value != \"\") {\n" +
				"\t\t\twherestr += \"&kjje=\" + form1.kjje.value;\n" +
				"\t\t}\n" +
				"\n" +
				"\t\tif (form1.kprq.value != \"\") {\n" +
				"\t\t\twherestr += \"&kprq=\" + form1.kprq.value;\n" +
				"\t\t}\n" +
				"\t}\n" +
				"\n" +
				"\n" +
				"\n" +
				"\n" +
				"\t   var param = wherestr;\n" +
				"\tnew Ajax.Request('/fpcy/fpcy.do', {\n" +
				"\t\tmethod: 'post',\n" +
				"\t\tparameters: param,\n" +
				"\t\tonFailure: function (XMLHttp) {\n" +
				"\t\t\t\n" +
				"\t\t\twindow.WVJBInterface.onResultForScript('android.callback', encodeURIComponent(XMLHttp.responseText))\n" +
				"\t\t},\n" +
				"\t\tonComplete: function (XMLHttp) {\n" +
				"\t\t\tif (XMLHttp.readyState == 4) {\n" +
				"\t\t\t\tif (XMLHttp.status == 200) {\n" +
				"\t\t\t\t\twindow.WVJBInterface.onResultForScript('android.callback', encodeURIComponent(XMLHttp.responseText))\n" +
				"\t\t\t\t}\n" +
				"\t\t\t}\n" +
				"\t\t}\n" +
				"\t});\n" +
				"\n" +
				"}";
		
		
		
		// Defines tosubmitbyAndroid in the page; this must run before it is called below. On an
		// empty field it alerts and returns without posting, so no callback comes. The payee and
		// payer names are URI-encoded in the post body, the other values go in as they are. The
		// encodeURIComponent'd response text is sent on failure, or on completion with status 200.
		webViewClient.executeJavascript(js);
		// 'android.callback' is the same name the defined script passes to
		// WVJBInterface.onResultForScript, which links the async reply to this callback.
		webViewClient.executeAsyJavascript("tosubmitbyAndroid()", "android.callback", new WVJBWebViewClient.JavascriptCallback() {
			@Override
			public void onReceiveValue(String value) {
				
				String ret;
				try {
					// This undoes the encodeURIComponent applied in the page; if decoding fails,
					// callBack still gets a message starting with "查询失败:" in place of the result.
					ret = URLDecoder.decode(value,"UTF-8");
					callBack.finishQuery(ret);
				} catch (UnsupportedEncodingException e) {
					callBack.finishQuery("查询失败:"+e.getMessage());  
				}
			}
		});

	}
	
	
 /**
  * The validation alerts from tosubmitbyAndroid reach the user through this client as long toasts.
  */
 class MyWebChromeClient extends WebChromeClient {
	 
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}
 
     }

 
// 复写WebViewClient类
 class MyWebViewClient extends WVJBWebViewClient {
		/**
		 * Guards against filling and submitting the form again when the start page finishes more
		 * than once on the same client.
		 */
		boolean isrunScrip=false;
		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		/** 拒绝无效的SSL证书 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling on any SSL error stops the load, and the form is never submitted.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// No result page is watched for here, because the result arrives through the async
			// script callback.
			if (url.equalsIgnoreCase(URL)&&!isrunScrip) {
				isrunScrip=true;
				runScript();
			}
		}
	}

 


	/**
	 * Package-private fields written by Query and read by runScript.
	 */
	String fplx;
	String fpdm;
	String fkfmc;
	String fphm;
	String kjje;
	String kprq;
	String skfmc;
}
