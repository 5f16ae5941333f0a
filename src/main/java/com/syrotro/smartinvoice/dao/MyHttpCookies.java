package com.syrotro.smartinvoice.dao;

import android.content.Context;

import org.apache.http.client.CookieStore;

/**
 * Keeps the cookies of the http queries between requests. The store is shared by every instance,
 * so a session cookie received by one query is sent with the next one.
 */
public class MyHttpCookies {

	private static volatile CookieStore uCookie = null;

	private Context context;

	public MyHttpCookies(Context context) {
		this.context = context;
	}

	/**
	 * @return the saved cookie store, null until one has been saved
	 */
	public CookieStore getuCookie() {
		return uCookie;
	}

	public void setuCookie(CookieStore cookieStore) {
		uCookie = cookieStore;
	}
}
