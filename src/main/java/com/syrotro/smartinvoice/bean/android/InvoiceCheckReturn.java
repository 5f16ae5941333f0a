package com.syrotro.smartinvoice.bean.android;

import java.io.Serializable;

/** 
 * @ClassName: InvoiceCheckReturn 
 * @Description: 发票查验服务返回的结果
 */
public class InvoiceCheckReturn implements Serializable {
	private String info;
	private String moreinfo;
	private String memo;
	private String msg;

	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getMoreinfo() {
		return moreinfo;
	}
	public void setMoreinfo(String moreinfo) {
		this.moreinfo = moreinfo;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
