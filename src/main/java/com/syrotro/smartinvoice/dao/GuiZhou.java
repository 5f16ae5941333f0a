/*
 * Queries an invoice against one of two remote services, chosen by whether invoiceType starts with
 * 1. GetNationTax posts the pairs after the | in url as form fields unchanged and returns the raw
 * reply body. GetLocalTax reads five positional values and wraps them in a JSON string sent as the
 * parameters field of a service call. It turns the JSON reply into HTML: rtnMsg first, then
 * invoice fields and one line per XMXX item when rtnCode is 2000. Both paths load saved cookies
 * first, save the store after an OK reply, and shut the client down in finally.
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
import org.json.JSONArray;
import org.json.JSONObject;

//贵州
public class GuiZhou extends HttpClients implements ICustomQuery {

	public GuiZhou(Activity act) {
		super(act);
	}

	/* 
	 * url为网址加|参数
	 */
	public String Query(String url, String invoiceType) {
		// A null invoiceType throws here before any request is made.
		if (invoiceType.startsWith("1"))//国家
			return GetNationTax(url);
		else 
			return GetLocalTax(url);
	}

	private String GetNationTax(String url) {
		String[] urlarray = url.split("\\|");
		String strUrl = urlarray[0];
		// Parsed outside the try, so a url without a | throws to the caller.
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(strUrl);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");
		httpRequest.setHeader("X-Requested-With", "XMLHttpRequest");

		try {
			// 以下是取得POST request参数
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			// Pairs are kept in order; "a=" becomes an empty value and "a=b=c" keeps only b.
			for (int i = 0; i < params.length; i++) {
				String[] p = params[i].split("\\=");
				String key = p[0];
				String value = "";
				if (p.length > 1)
					value = p[1];
				paramsList.add(new BasicNameValuePair(key, value));
			}
			
			paramsList.get(0).getValue();

			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			MyHttpCookies myCookies = new MyHttpCookies(context);
			CookieStore cookies = myCookies.getuCookie();
			// Saved cookies also go out as a hand-built Cookie header, e.g. "A=1;B=2;".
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
				// The body is returned as received, so the caller must interpret it.
				strResult = EntityUtils.toString(httpResponse.getEntity());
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

	private String GetLocalTax(String url) {
		String[] urlarray = url.split("\\|");
		String strUrl = urlarray[0];
		// Parsed outside the try, so a url without a | throws to the caller.
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(strUrl);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer", "http://222.85.130.151:6011/wlfpcy/wlfp/fpcy_gz/index.jsp");
		httpRequest.setHeader("Host", "222.85.130.151:6011");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");

		try {
			// Positional order is fpdm, fphm, kpje, kprq, yzm; a missing value throws and the
			// catch returns an empty string.
			String fpdm =params[0].split("\\=")[1];
			String fphm = params[1].split("\\=")[1];
			String kpje = params[2].split("\\=")[1];
			String kprq = params[3].split("\\=")[1];
			String yzm = params[4].split("\\=")[1];
			// The values are renamed for the service (fpdm to fp_dm, kpje to je, yzm to rand), ip
			// is always empty, and paging is fixed at page 1, size 20. For example, fpdm A and
			// fphm B give {"fp_dm":"A","fphm":"B",...}.
			String postData=("{\"fp_dm\":\"" + fpdm + "\""
					+",\"fphm\":\"" + fphm + "\""
					+",\"je\":\"" + kpje + "\""
					+",\"ip\":\"\""
					+",\"kprq\":\"" + kprq + "\""
					+",\"rand\":\"" + yzm + "\""
					+",\"pageNo\":1,\"pageSize\":20,\"dealMethod\":\"doService\"}");
			
			// 以下是取得POST request参数
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("service", "S_WLFPCY"));
			paramsList.add(new BasicNameValuePair("serviceMethod", "doService"));
			paramsList.add(new BasicNameValuePair("parameters", postData));
 
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			MyHttpCookies myCookies = new MyHttpCookies(context);
			CookieStore cookies = myCookies.getuCookie();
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
				// getString throws when rtnMsg or rtnCode is absent, which the catch turns into an
				// empty string.
				JSONObject jsonObject = new JSONObject(strResult);
				String msg=jsonObject.getString("rtnMsg");
				String rtnCode = jsonObject.getString("rtnCode");
				// A reply without "mbvo" or "data" (a failure such as a wrong captcha) leaves data
				// null, so the result is rtnMsg alone.
				JSONObject mbvo=jsonObject.optJSONObject("mbvo");
				JSONObject data=mbvo==null?null:mbvo.optJSONObject("data");
				StringBuilder sb = new StringBuilder();
				sb.append(msg);
				// Fields are appended straight after rtnMsg with no separator. XMXX is read first,
				// so data without XMXX throws before anything is appended, and the whole result
				// becomes an empty string.
				if(rtnCode.equals("2000")&&data!=null)
				{
					JSONArray rtn =data.getJSONArray("XMXX");
					sb.append("<p>发票代码:"+data.getString("FP_DM")+"</p>");
					sb.append("<p>发票号码:"+data.getString("FPHM")+"</p>");
					sb.append("<p>开票日期:"+data.getString("KPRQ")+"</p>");
					sb.append("<p>行业分类:"+data.getString("HYFL_DM")+"</p>");
					sb.append("<p>管理编码:"+data.getString("KPF_SBH")+"</p>");
					sb.append("<p>开票方识别号:"+data.getString("SWDJZZH")+"</p>");
					sb.append("<p>开票方名称:"+data.getString("KPF_MC")+"</p>");
					sb.append("<p>受票方名称:"+data.getString("SPF_MC")+"</p>");
					sb.append("<p>合计金额:"+data.getString("HJJE_XX")+"</p>");
					sb.append("<p>合计金额(大写):"+data.getString("HJJE_DX")+"</p>");
					sb.append("<p>开票人:"+data.getString("KPR")+"</p>");
					sb.append("<p>项目-----数量-----单价----单位----金额</p>");
					// Each item becomes one line of XM, SL, DJ, JLDW and JE joined by dashes; an
					// empty XMXX array leaves only the header line.
					for (int j = 0; j < rtn.length(); j++) {
					   sb.append("<p>"+rtn.getJSONObject(j).getString("XM")+ "----" + rtn.getJSONObject(j).getString("SL")+"----" +rtn.getJSONObject(j).getString("DJ")+ "----" + rtn.getJSONObject(j).getString("JLDW")+ "---"+rtn.getJSONObject(j).getString("JE")+"</p>");
					}
				}
				strResult=sb.toString();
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
			// Runs on every path inside the try, so the client is shut down after each query.
			httpRequest.abort();
			shutDownClient();
		}

		return strResult;
	}

}
