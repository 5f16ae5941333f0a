package com.syrotro.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a request: those of the query string and those of the form body, each name and
 * value URL-encoded in UTF-8.
 */
public class RequestParams {

	private final List<String> queryStringParams = new ArrayList<String>();
	private final List<String> bodyParams = new ArrayList<String>();

	public void addQueryStringParameter(String name, String value) {
		queryStringParams.add(encode(name) + "=" + encode(value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(encode(name) + "=" + encode(value));
	}

	/** The url with the query string parameters added to any it has. */
	public String getRequestUrl(String url) {
		if (queryStringParams.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + String.join("&", queryStringParams);
	}

	/** The form body, or null when no body parameter was added. */
	public String getBody() {
		return bodyParams.isEmpty() ? null : String.join("&", bodyParams);
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
