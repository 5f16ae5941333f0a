/*
 * Methods HttpUtils can send; only GET answers are cached.
 */
package com.syrotro.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
