/*
 * Turns a query string of the form "address|name=value&..." into form values for one of five
 * invoice kinds, chosen by the prefix of the invoice type. It then loads the address, on the UI
 * thread, into the activity's WebView with JavaScript on. When that start page first finishes
 * loading, runScript calls the page's bh_tab, writes the escaped values into the inputs' value
 * attributes and calls the page's tj. When a page with the result file name finishes after that,
 * the second table's HTML is read back, URL-decoded and handed to the result callback. Query has
 * to run first, because runScript reads the fields and the client that Query sets.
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
 * Each Query call overwrites the shared fields, callBack, URL and webViewClient, so one instance
 * serves one query at a time.
 */
public class NeiMengXiGS extends HttpClients implements ICustomQueryCallBack {
    /**
     * Set by Query and called from the result-page handler with the decoded table HTML.
     */
    private IQueryResultCallBack callBack = null;
    /**
     * The start page address; onPageFinished compares it, ignoring case, with each finished URL to
     * decide when to fill the form.
     */
    private String URL;

	public NeiMengXiGS(Activity act) {
		super(act);
	}

	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callBack) {
		// Kept because runScript picks its branch later by the same prefix test.
		fplx=invoiceType;
		this.callBack=callBack;
		// 格式：查询地址|名=值&名=值...
		String[] urlarray = url.split("\\|");
		// The string must contain a "|", otherwise urlarray[1] below throws
		// ArrayIndexOutOfBoundsException.
		URL = urlarray[0];
		
		// For example "addr|a=1&b=2&c=3" gives params ["a=1", "b=2", "c=3"], and each branch below
		// takes the text after the first "=" of each pair.
		String[] params = urlarray[1].split("&");
	
		// If the prefix matches none of the five branches, no field is set and the page still
		// loads, but runScript then matches no branch either and nothing is submitted.
		if (invoiceType.startsWith("1150001")) {
			// Values are taken by position, not by name, so the pairs must come in this order. A
			// value holding "=" is cut at it, and an empty value ("a=") gives "".
			zjlsh=params[0].split("=", -1)[1];
			rq_wp=params[1].split("=", -1)[1];
			je_wp=params[2].split("=", -1)[1];
		}else if (invoiceType.startsWith("1150002")) {
			// Without the -1 limit, trailing empty parts are dropped, so "fpdm=" splits to one
			// element and [1] throws; code and number values must not be empty.
			fpdm=params[0].split("=")[1];
			fphm=params[1].split("=")[1];
			rq_qp=params[2].split("=", -1)[1];
			kjfsbh_qp=params[3].split("=", -1)[1];
		}
		else if (invoiceType.startsWith("1150003")) {
			swjgfpdm=params[0].split("=")[1];
			swjgfphm=params[1].split("=")[1];
			swjgkjfsbh=params[2].split("=", -1)[1];
			swjgrq=params[3].split("=", -1)[1];
			swjgje=params[4].split("=", -1)[1];
		}
		else if (invoiceType.startsWith("1150004")) {
			fphm_dep=params[0].split("=")[1];
			kjfsbh_dep=params[1].split("=", -1)[1];
			xxm_dep=params[2].split("=", -1)[1];
		}
		else if (invoiceType.startsWith("1150005")) {
			fpdm_sg=params[0].split("=")[1];
			fphm_sg=params[1].split("=")[1];
			kjfsbh_sg=params[2].split("=", -1)[1];;
		} 

		// The WebView is found and driven on the UI thread, as Android requires; if the activity
		// has no QRwebView, nothing loads and the callback is never called.
		activity.runOnUiThread(new Runnable() {
			public void run() {
		        WebView webView = (WebView)activity.findViewById(R.id.QRwebView);
		        if (webView != null){
		        	webView.getSettings().setJavaScriptEnabled(true);
		        	webView.setWebChromeClient(new MyWebChromeClient());
		        	
		        	webView.loadUrl(URL);
		        	
		        	// runScript uses this field, and it is only reached from this client's own
		        	// onPageFinished, so the field is set by the time it runs.
		        	webViewClient = new MyWebViewClient(webView);
		    		webView.setWebViewClient(webViewClient);
		        }
						
			}
		});
		

	}
	private MyWebViewClient webViewClient;
	
	/**
	 * Escapes a value so it can sit inside a single-quoted JavaScript string literal; for example
	 * O'Neil becomes O\'Neil, and a null value becomes the text "null" through String.valueOf.
	 */
	private static String jsString(String s) {
		String v = String.valueOf(s);
		// The 16 extra chars leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// Angle brackets become hex escapes so a value cannot form HTML tags such as a closing
			// script tag.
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
	
	
	// 切换到对应的标签页，填写表单并提交
	private void runScript(){
		// Each branch uses the same prefix as Query, so it reads just the fields Query set for
		// that kind; tj is issued after every value has been written.
		if (fplx.startsWith("1150001")) {
			webViewClient.executeJavascript("bh_tab('1')");
			
			webViewClient.executeJavascript("document.getElementById('zjlsh').setAttribute('value','"+jsString(zjlsh)+"')");
			webViewClient.executeJavascript("document.getElementById('rq_wp').setAttribute('value','"+jsString(rq_wp)+"')");
			webViewClient.executeJavascript("document.getElementById('je_wp').setAttribute('value','"+jsString(je_wp)+"')");
			webViewClient.executeJavascript("tj('wlfp')");
		
		}
		else if (fplx.startsWith("1150002")) {
			webViewClient.executeJavascript("bh_tab('2')");
			
			webViewClient.executeJavascript("document.getElementById('fpdm').setAttribute('value','"+jsString(fpdm)+"')");
			webViewClient.executeJavascript("document.getElementById('fphm').setAttribute('value','"+jsString(fphm)+"')");
			webViewClient.executeJavascript("document.getElementById('rq_qp').setAttribute('value','"+jsString(rq_qp)+"')");
			webViewClient.executeJavascript("document.getElementById('kjfsbh_qp').setAttribute('value','"+jsString(kjfsbh_qp)+"')");
			webViewClient.executeJavascript("tj('qtfp')");
		}
		else if (fplx.startsWith("1150003")) {
			webViewClient.executeJavascript("bh_tab('3')");
			
			webViewClient.executeJavascript("document.getElementById('swjgfpdm').setAttribute('value','"+jsString(swjgfpdm)+"')");
			webViewClient.executeJavascript("document.getElementById('swjgfphm').setAttribute('value','"+jsString(swjgfphm)+"')");
			webViewClient.executeJavascript("document.getElementById('swjgkjfsbh').setAttribute('value','"+jsString(swjgkjfsbh)+"')");
			webViewClient.executeJavascript("document.getElementById('swjgrq').setAttribute('value','"+jsString(swjgrq)+"')");
			webViewClient.executeJavascript("document.getElementById('swjgje').setAttribute('value','"+jsString(swjgje)+"')");
			
			webViewClient.executeJavascript("tj('swjg')");
		}

		else if (fplx.startsWith("1150004")) {
			webViewClient.executeJavascript("bh_tab('4')");
			
			webViewClient.executeJavascript("document.getElementById('fphm_dep').setAttribute('value','"+jsString(fphm_dep)+"')");
			webViewClient.executeJavascript("document.getElementById('kjfsbh_dep').setAttribute('value','"+jsString(kjfsbh_dep)+"')");
			webViewClient.executeJavascript("document.getElementById('xxm_dep').setAttribute('value','"+jsString(xxm_dep)+"')");
			
			webViewClient.executeJavascript("tj('defp')");
		}
		else if (fplx.startsWith("1150005")) {
			webViewClient.executeJavascript("bh_tab('5')");
			
			webViewClient.executeJavascript("document.getElementById('fpdm_sg').setAttribute('value','"+jsString(fpdm_sg)+"')");
			webViewClient.executeJavascript("document.getElementById('fphm_sg').setAttribute('value','"+jsString(fphm_sg)+"')");
			webViewClient.executeJavascript("document.getElementById('kjfsbh_sg').setAttribute('value','"+jsString(kjfsbh_sg)+"')");
			
			webViewClient.executeJavascript("tj('sgfp')");
		} 

	}
	

	
	 /**
	  * Shows each page alert as a long toast and confirms it right away, so the page script goes
	  * on; returning true keeps WebView from showing its own dialog.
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
		 * Set on the first finish of the start page, so the form is filled once per client; it
		 * also gates the result check below, so result pages count only after that.
		 */
		boolean isrunScrip=false;
		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		/** 拒绝无效的SSL证书 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels that load, and the page never gets filled in.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);


			// A start page that ends at a redirected address never matches URL, so the form is not
			// filled and no result comes.
			if (url.equalsIgnoreCase(URL)&&!isrunScrip) {

				isrunScrip=true;
				runScript();

			}
			// The result page is recognised by file name. Its second table (index 1) is
			// encodeURIComponent'd in the page and decoded here. This runs on every load of that page.
			if ( isrunScrip && (url.contains("fpcy_jg_lscx.jsp"))) {
				
				// The HTML is encodeURIComponent'd so it passes through the callback as plain
				// text; if the page has fewer than two tables, the script fails.
				this.executeJavascript( "eval('encodeURIComponent(document.getElementsByTagName(\"table\")[1].innerHTML)')", new JavascriptCallback() {
					@Override
					public void onReceiveValue(String value) {
                        try {
                        	callBack.finishQuery(URLDecoder.decode(value,"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							// On this error the stack trace is printed and callBack is not called;
							// Java always supports UTF-8.
							e.printStackTrace();
						} 
						
					}
				});
			}

		}
	}


	/**
	 * Package-private fields written by Query and read by runScript; fields of the other invoice
	 * kinds keep whatever earlier calls left in them.
	 */
	String fplx;
	String fpdm;
	
	String fphm;
	String zjlsh;
	String rq_wp;
	String je_wp;
	String fpdm_sg;
	String fphm_sg;
	String kjfsbh_sg;
	String rq_qp;
	String kjfsbh_qp;
	String kjfsbh_dep;
	String fphm_dep;
	String xxm_dep;
	String swjgfpdm;
	String swjgfphm;
	String swjgkjfsbh;
	String swjgrq;
	String swjgje;




}
