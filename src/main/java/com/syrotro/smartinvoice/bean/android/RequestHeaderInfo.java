package com.syrotro.smartinvoice.bean.android;

/** 
 * @ClassName: RequestHeaderInfo 
 * @Description: 表单提交所需的请求头信息
 */
public class RequestHeaderInfo {
	private String cookie;
	private String posturl;
	private String referer;

	public String getCookie() {
		return cookie;
	}
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	public String getPosturl() {
		return posturl;
	}
	public void setPosturl(String posturl) {
		this.posturl = posturl;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
}
