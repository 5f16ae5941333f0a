/*
 * Queries one invoice against a remote service in two POST round trips to the same address. Query
 * splits its url argument into an address and an ordered query string, builds an XML body from
 * eight positional values, and posts it with an action and a fixed sid. From the OK reply it takes
 * a tid and posts a second request with action jgcx to fetch retMsg. Cookies from MyHttpCookies
 * are loaded before each call and saved after each OK reply, so the session carries from the first
 * request into the second. The invoiceType argument is never read.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.text.TextUtils;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//广东
public class GuangDong extends HttpClients implements ICustomQuery {

	public GuangDong(Activity act) {
		super(act);
	}

	/* 
	 * url为网址加|参数
	 */
	public String Query(String url, String invoiceType) {
		
		// Everything before the first | is the address, and the part after it must hold &-joined
		// name=value pairs. These two splits sit outside the try, so input without a | throws to
		// the caller instead of returning an empty string.
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");
		
		String bizXml = "";
		String sid = "ETax.WS.FpcySubmit.Fpcy";
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		// 如果传递参数个数比较多的话可以对传递的参数进行封装
		try {
			// Values are read by position, not by name, so the pairs must come in the order
			// action, fpdm, fphm, xhfswdjh, xhfmc, kpje, kprq, yzm. A pair such as "yzm=" splits
			// to one element, [1] throws, and the catch returns an empty string; "kpje=12.50"
			// gives 12.50.
			String action = params[0].split("=")[1];
			String fpdm = params[1].split("\\=")[1];
			String fphm = params[2].split("\\=")[1];
			String xhfswdjh = params[3].split("\\=")[1];
			String xhfmc =params[4].split("\\=")[1];
			String kpje = params[5].split("\\=")[1];
			String kprq =params[6].split("\\=")[1];
			String yzm = params[7].split("\\=")[1];
			
			// kpse and ghfswdjh are always sent empty; the typed values are escaped as XML text.
			String kpse="";String ghfswdjh = "";
			bizXml="<taxML><fpdm>"+TextUtils.htmlEncode(fpdm)+"</fpdm><fphm>"+TextUtils.htmlEncode(fphm)+"</fphm><xhfswdjh>"+TextUtils.htmlEncode(xhfswdjh)+"</xhfswdjh><xhfmc>"+TextUtils.htmlEncode(xhfmc)+"</xhfmc><kpje>"+TextUtils.htmlEncode(kpje)+"</kpje><kprq>"+TextUtils.htmlEncode(kprq)+"</kprq><kpse>"+kpse+"</kpse><ghfswdjh>"+ghfswdjh+"</ghfswdjh><yzm>"+TextUtils.htmlEncode(yzm)+"</yzm></taxML>";
			
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("action", action));
			paramsList.add(new BasicNameValuePair("bizXml", bizXml));
			paramsList.add(new BasicNameValuePair("sid", sid));
			
			httpRequest.setHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			httpRequest.setHeader("Accept", "text/html;charset=UTF-8");

			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));

			// Cookies saved by an earlier query are put on the client so the server sees the same
			// session.
			MyHttpCookies myCookies = new MyHttpCookies(context);
			CookieStore cookies = myCookies.getuCookie();
			if (cookies != null){
				httpClient.setCookieStore(cookies);
			}
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// 取得HTTP response
			if (statusCode == HttpStatus.SC_OK) {
				// strResult is an inherited field; this body is kept only to read the tid, and
				// saving the cookie store here carries the session into the follow-up request.
				strResult = EntityUtils.toString(httpResponse.getEntity());
				myCookies.setuCookie(httpClient.getCookieStore());
				
				String tid = parseXml(strResult, "tid");
				List<NameValuePair> paramsList1 = new ArrayList<NameValuePair>();
				paramsList1.add(new BasicNameValuePair("action", "jgcx"));
				paramsList1.add(new BasicNameValuePair("tid", tid));
				paramsList1.add(new BasicNameValuePair("sid", sid));
				
				// The follow-up post carries only action jgcx, the tid from the first reply and
				// the same sid.
				HttpPost httpRequest1 = new HttpPost(urlarray[0]);
				// 之后finally中中止的是第二个请求
				httpRequest = httpRequest1;
				httpRequest1.setHeader("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36");
				httpRequest1.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				httpRequest1.setHeader("Accept", "text/html;charset=UTF-8");
				
				// 发出HTTP request
				httpRequest1.setEntity(new UrlEncodedFormEntity(paramsList1, "UTF-8"));
				
				MyHttpCookies myCookies1 = new MyHttpCookies(context);
				CookieStore cookies1 = myCookies1.getuCookie();
				if (cookies1 != null){
					httpClient.setCookieStore(cookies1);
				}
				
				HttpResponse httpResponse1 = httpClient.execute(httpRequest1);
				StatusLine statusLine1 = httpResponse1.getStatusLine();
				int statusCode1 = statusLine1.getStatusCode();
				if (statusCode1 == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResponse1.getEntity());
					// Only the retMsg value of the second reply reaches the caller.
					strResult = parseXml(strResult, "retMsg");
					myCookies1.setuCookie(httpClient.getCookieStore());
				} else {
					strResult = "Error Response: " + statusLine1.toString();
				}
			} else {
				// A non-OK first status skips the second request entirely.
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
			// Runs on every path inside the try, so the client is shut down after each query
			// whether it succeeded or not.
			httpRequest.abort();
			shutDownClient();
		}

		return strResult;
	}
}
