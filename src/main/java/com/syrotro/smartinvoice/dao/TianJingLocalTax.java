/*
 * Queries an invoice through a web page shown in the activity's WebView, filling the page's form
 * with injected JavaScript and returning the scraped result through the callback. Query splits its
 * input into the page URL and positional field values, then loads the page on the UI thread. When
 * that URL first finishes loading, runScript fills and submits the form inside the first frame.
 * When a matching edit.jsp resource loads afterwards, getResult runs 4000 ms later, reads the
 * result fields and passes the decoded text to the callback. The fields set by Query are read by
 * these later page events, so Query must run first.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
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
 * Class Name:天津地税发票查询
 */
public class TianJingLocalTax extends HttpClients implements ICustomQueryCallBack {

	String fpdm;
	String fphm;
	String fpjym;
	String kpje;
	String fplx;
	
	private String URL;
	/**
	 * Set by Query and called from the JavaScript result callback once the page has been scraped.
	 */
	private IQueryResultCallBack callBack = null;
	private MyWebViewClient webViewClient;
	/**
	 * Never read or written in the code shown here.
	 */
	private boolean cangetresult = false;
	
    public TianJingLocalTax(Activity act){
    	super(act);
	}
	
	@Override
	public void Query(String url,String invoiceType,IQueryResultCallBack callBack) {
		fplx = invoiceType;
		this.callBack = callBack;
		String[] urlarray = url.split("\\|");
		this.URL = urlarray[0];
		String[] params = urlarray[1].split("&");
		// Prefix 2120001 reads code, number and amount; 2120002 has a check code before the
		// amount; any other prefix leaves these fields unset.
		if (invoiceType.startsWith("2120001")) { 
			this.fpdm =  params[0].split("=")[1];
			this.fphm = params[1].split("=")[1];
			// "kpje=" splits into one element, so an empty amount becomes "" instead of indexing
			// past the array.
			kpje=params[2].split("=").length>1 ?params[2].split("=")[1]:"";
		}else if (invoiceType.startsWith("2120002")) { 
			this.fpdm =  params[0].split("=")[1];
			this.fphm = params[1].split("=")[1];
			this.fpjym = params[2].split("=").length>1 ?params[2].split("=")[1]:"";
			kpje=params[3].split("=").length>1 ?params[3].split("=")[1]:"";
		}
		// WebView calls must run on the UI thread, so setup is posted there; if the layout has no
		// QRwebView, nothing loads and the callback never fires.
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

	/**
	 * Uses the cxfs radio at index 0 for 2120001 and index 1 for 2120002, calls the frame's
	 * selectcon to switch the form, then fills the inputs and calls retrieve.
	 */
	private void runScript() {
		if (this.fplx.startsWith("2120001")) {
			this.webViewClient.executeJavascript("frames[0].document.getElementsByName('cxfs')[0].checked = true;\n" + 
					"frames[0].selectcon();\n");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_INVOICECODE').setAttribute('value'," + JSONObject.quote(this.fpdm) + ")");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_TICKETCODE').setAttribute('value'," + JSONObject.quote(this.fphm) + ")");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_KPJE').setAttribute('value'," + JSONObject.quote(this.kpje) + ")");
		} else if (this.fplx.startsWith("2120002")) {
			this.webViewClient.executeJavascript("frames[0].document.getElementsByName('cxfs')[1].checked = true;\n" + 
					"frames[0].selectcon();\n");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_INVOICECODE').setAttribute('value'," + JSONObject.quote(this.fpdm) + ")");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_TICKETCODE').setAttribute('value'," + JSONObject.quote(this.fphm) + ")");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_TICKETCHECKCODE').setAttribute('value'," + JSONObject.quote(this.fpjym) + ")");
			this.webViewClient.executeJavascript(
					"frames[0].document.getElementById('S_KPJE').setAttribute('value'," + JSONObject.quote(this.kpje) + ")");
		}
		this.webViewClient.executeJavascript("frames[0].retrieve()");
		
	}



	private void getResult() {

		// Defines a page function that joins the labelled values of the result fields in frames[0]
		// into HTML paragraphs and returns them URI-encoded.
		this.webViewClient.executeJavascript("function getResult()\n{\n"
		+ "var result = \"\";\n"
		+ "result += \"<p>12位发票代码:\"" + " + frames[0].document.getElementById(\"CALS_YEARNUMGB\").value +\"</p>\";\n"
		+ "result += \"<p>8位发票号码:\"" + " + frames[0].document.getElementById(\"CBI_TICKETCODE\").value +\"</p>\";\n"
		+ "result += \"<p>发票发售主管税务机关:\"" + " + frames[0].document.getElementById(\"BTO_SUBID\").value +\"</p>\";\n"
		+ "result += \"<p>发票名称:\"" + " + frames[0].document.getElementById(\"CBI_INVOICENAME\").value +\"</p>\";\n"
		+ "result += \"<p>开票日期:\"" + " + frames[0].document.getElementById(\"KPRQ\").value +\"</p>\";\n"
		+ "result += \"<p>开票金额:\"" + " + frames[0].document.getElementById(\"KPJE\").value +\"</p>\";\n"
		+ "result += \"<p>发票状态:\"" + " + frames[0].document.getElementById(\"CFP_USEIGN\").value +\"</p>\";\n"
		+ "result += \"<p>付款方名称:\"" + " + frames[0].document.getElementById(\"SQFPDWMC\").value +\"</p>\";\n"
		+ "result += \"<p>项目地主管税务机关:\"" + " + frames[0].document.getElementById(\"PRJ_BTOSUBID\").value +\"</p>\";\n"
		+ "result += \"<p>开票单位:\"" + " + frames[0].document.getElementById(\"KFPDWMC\").value +\"</p>\";\n"
		+ "return encodeURIComponent(result);\n\n}");

		this.webViewClient.executeJavascript("getResult()", new WVJBWebViewClient.JavascriptCallback() {

			@Override
			public void onReceiveValue(String value) {
				try {
					// The returned text was URI-encoded in the page, so it is decoded as UTF-8
					// before being handed on.
					String ret = URLDecoder.decode(value, "UTF-8");
					callBack.finishQuery(ret);
				} catch (UnsupportedEncodingException e) {
					// Reports the failure through the same callback, so the caller always receives
					// a string.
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

		/**
		 * Ensures the form is filled only once per client, even if the start URL finishes loading
		 * again.
		 */
		boolean isrunScrip = false;
		public MyWebViewClient(WebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts any load that hits a certificate error instead of continuing.
			handler.cancel();
		   
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// Fires only after the form has been filled and the edit.jsp result resource loads;
			// every such load schedules its own getResult, so the callback can run more than once.
			if(isrunScrip && url.contains("NetQuery/TicketUse/edit.jsp?_SessionName=/TJTAX_NET/NetLevy/NetQuery/TicketUse/index.jsp")  ){	
				// Created on the WebView callback thread, so the delayed getResult also runs
				// there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getResult();
					}
				}, 4000);
				
			}
		}
		

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Requires a case-insensitive match of the whole start URL, so redirected or result
			// pages do not trigger form filling.
			if (url.equalsIgnoreCase(URL) && !isrunScrip) {
				isrunScrip = true;
				
				runScript();
			} 
		}



		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// HTTP authentication requests are refused, so pages that need them do not load.
			handler.cancel();
		}
		
	}
}
