/*
 * Queries an invoice against a remote service, choosing a branch from the first character of
 * cityCode: a code starting with 1 goes to GetNationTax, and any other goes to GetLocalTax.
 * GetLocalTax posts every name=value pair after the | in url as a form field, with browser-like
 * headers and any saved cookies. It then hands the JSON reply to loadLocalTax, which turns it into
 * HTML paragraphs. Cookies are saved back only after an OK reply.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

//广西
public class GuangXi extends HttpClients implements ICustomQuery {

	public GuangXi(Activity act) {
		super(act);
	}

	/* 
	 * url为网址加|参数
	 */
	public String Query(String url, String cityCode) {
		// A null cityCode throws here before any request is made.
		if (cityCode.startsWith("1")){//国家
			return GetNationTax(url);
		}else{
			return GetLocalTax(url, cityCode);
		}
	}

	private String GetNationTax(String url) {
		url.split("\\|")[1].split("&");
		return "";
	}

	private String GetLocalTax(String url, String cityCode) {
		String[] urlarray = url.split("\\|");
		// Parsed outside the try, so a url without a | throws to the caller.
		String[] params = urlarray[1].split("&");
		
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "text/html, */*; q=0.01");
		httpRequest.setHeader("Referer", "http://222.216.195.47:7366/fpzwcx/query.jsp");
		httpRequest.setHeader("Host", "222.216.195.47:7366");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Pragma", "no-cache");
		httpRequest.setHeader("Connection", "keep-alive");
		httpRequest.setHeader("X-Requested-With", "XMLHttpRequest");

		try {
			// 以下是取得POST request参数
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			// Pairs are copied in the order given. "a=" or "a" becomes a field with an empty
			// value, "a=b=c" keeps only b, and "=b" gives an empty name.
			for (int i = 0; i < params.length; i++) {
				String[] p = params[i].split("\\=");
				String key = p[0];
				String value = "";
				if (p.length > 1)
					value = p[1];
				paramsList.add(new BasicNameValuePair(key, value));
			}

			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			MyHttpCookies myCookies = new MyHttpCookies(context);
			CookieStore cookies = myCookies.getuCookie();
			// Saved cookies go into the client's store and are also written by hand into a Cookie
			// header; two cookies A=1 and B=2 give "A=1;B=2;".
			if (cookies != null) {
				httpClient.setCookieStore(cookies);
				List<Cookie> cookieList = cookies.getCookies();
				String cookie = "";
				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// 取得HTTP response
			if (statusCode == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// A reply that loadLocalTax cannot read becomes an empty string, not an error
				// line.
				strResult=loadLocalTax(strResult);
				myCookies.setuCookie(httpClient.getCookieStore());
			} else {
				strResult = "Error Response: " + statusLine.toString();
			}
		} catch (ClientProtocolException e) {
			strResult = "";
			e.printStackTrace();
		} catch (IOException e) {
			strResult = "";
			e.printStackTrace();
		} catch (Exception e) {
			strResult = "";
			e.printStackTrace();
		} finally {
			httpRequest.abort();
			shutDownClient();
		}

		return strResult;
	}

	/**
	 * When result contains "error", only msg is shown; otherwise ten fields of the data object
	 * each become a labelled <p> line. Bad JSON or any missing key throws, which discards
	 * everything built so far and returns an empty string.
	 */
	private String loadLocalTax(String strdata) {
		String s = "";
		try {
			JSONObject data = new JSONObject(strdata);
			StringBuilder sb = new StringBuilder();
			if (data.getString("result").contains("error")){
				sb.append("<p>"+data.getString("msg")+"</p>");
			} else {
				JSONObject dataJSONObject = data.getJSONObject("data");
				sb.append("<p>发票代码:"+dataJSONObject.getString("fpdm")+"</p>");
				sb.append("<p>发票号码:"+dataJSONObject.getString("fphm")+"</p>");
				sb.append("<p>开票时间:"+dataJSONObject.getString("kpsj")+"</p>");
				sb.append("<p>查询次数:"+dataJSONObject.getString("cxcs")+"</p>");
				sb.append("<p>发票金额:"+dataJSONObject.getString("kpje")+"</p>");
				sb.append("<p>供票机关:"+dataJSONObject.getString("gpjg")+"</p>");
				sb.append("<p>项目名称:"+dataJSONObject.getString("xmmc")+"</p>");
				sb.append("<p>付款单位:"+dataJSONObject.getString("fkdw")+"</p>");
				sb.append("<p>收款单位:"+dataJSONObject.getString("skdw")+"</p>");
				sb.append("<p>领票单位:"+dataJSONObject.getString("lpdw")+"</p>");
			}
			s = sb.toString();
		} catch (Exception e) {
			
		}
		return s;
	}

}
