package com.syrotro.xutils.http;

/**
 * The body of a successful response.
 */
public class ResponseStream {

	private final String result;

	public ResponseStream(String result) {
		this.result = result;
	}

	public String readString() {
		return result;
	}
}
