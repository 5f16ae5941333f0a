/*
 * Bridges an invoice check result from a web page into the app. The page calls GetQueryResult,
 * which sorts the text by keywords, wraps it in HTML and posts it to the registered Handler.
 * setHandler must be called before the page calls in.
 */
package com.syrotro.smartinvoice.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class WebAppInvoiceCheckInterface {
	Context mContext;

	Handler handler;

	/**
	 * 获得线程间交流Handler对象
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 赋值线程间交流Handler对象
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Instantiate the interface and set the context
	 */
	public WebAppInvoiceCheckInterface(Context c) {
		mContext = c;
	}

	/**
	 * Receives the invoice query result from the web page and posts a message to the handler
	 */
	@JavascriptInterface
	public void GetQueryResult(String tempstr) {
		String str = "";
		if (tempstr != null && !tempstr.equals("")) {
			// The first two phrases are checked before the error keywords, so text containing both
			// counts as found; any other non-empty text also counts as found.
			if (tempstr.contains("如有不符") || tempstr.contains("收款方名称为")) {
				str = "您查询的发票存在!<p>" + tempstr + "</p>";
			} else if (tempstr.contains("错误") || tempstr.contains("未能")
					|| tempstr.contains("不符") || tempstr.contains("不一致")
					|| tempstr.contains("不存在") || tempstr.contains("异常")
					|| tempstr.contains("校验码") || tempstr.contains("验证码")
					|| tempstr.contains("不正确") || tempstr.contains("未查到")
					|| tempstr.contains("未通过") || tempstr.contains("没有发现")
					|| tempstr.contains("有误") || tempstr.contains("未查询到")) {
				str = "您查询的条件有误!<p>" + tempstr + "</p>";
			} else {
				str = "您查询的发票存在!<p>" + tempstr + "</p>";
			}
		} else {
			// Null or empty input produces the not-found message without HTML.
			str = "您查询的发票不存在!";
		}
		Message m = new Message();
		// Receivers identify this result by what code 30, with the message string in obj.
		m.what = 30;
		m.obj = str;
		handler.sendMessage(m);
	}

}
