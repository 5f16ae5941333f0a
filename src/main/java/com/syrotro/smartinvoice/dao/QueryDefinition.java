/*
 * Holds the settings for one HTTP query: address, method, expected response type, referer, and
 * whether the client is closed afterwards. All are plain get/set properties with no checks.
 */
package com.syrotro.smartinvoice.dao;

public class QueryDefinition {
	private String Url;
	private String Method;
	private String ResponseType;
	/**
	 * Defaults to true, so the client is closed unless a caller opts out.
	 */
	private boolean closeHttpClient=true;
	/**
	 * Starts as "", so getReferer does not return null unless null is set.
	 */
	private String Referer="";
	
	
	 public String getReferer() {
		return Referer;
	}
	public void setReferer(String referer) {
		Referer = referer;
	}
	public boolean getCloseHttpClient() {
		return closeHttpClient;
	}
	public void setCloseHttpClient(boolean closeHttpClient) {
		this.closeHttpClient = closeHttpClient;
	}
	public String getResponseType() {
		return ResponseType;
	}
	public void setResponseType(String responseType) {
		ResponseType = responseType;
	}
	
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public String getMethod() {
		return Method;
	}
	public void setMethod(String method) {
		Method = method;
	}
	 
}
