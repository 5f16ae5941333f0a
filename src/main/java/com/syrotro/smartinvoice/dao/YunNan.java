/*
 * Sends invoice lookups to one of two tax-office web services and returns the answer as text.
 * Query reads the invoice type and calls GetNationTax or GetLocalTax. Each of those splits a
 * "endpoint|key=value&key=value" string into a POST target and form fields. It then restores saved
 * cookies through MyHttpCookies, posts the form with the inherited httpClient and turns the reply
 * into a result string. Both leave that string in the inherited strResult field and call
 * shutDownClient in finally, so every query ends by shutting the client down.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class YunNan extends HttpClients implements ICustomQuery {

	public YunNan(Activity act) {
		super(act);
	}

	/**
	 * invoiceType must be non-null; only a leading "1" selects the national path, and any other
	 * prefix, including an empty string, goes to the local one.
	 */
	@Override
	public String Query(String url, String invoiceType) {
		String result = "";
		if (invoiceType.startsWith("1")) {
			// 发票类别为国税
			result = GetNationTax(url);
		} else {
			// 发票类别为地税
			result = GetLocalTax(url);
		}
		return result;
	}

	/**
	 * Parses a JSON reply and renders it as HTML paragraphs. On non-200 replies it returns an
	 * "Error Response:" line, and on any exception it returns an empty string.
	 */
	private String GetNationTax(String url) {
		// These lines run outside the try block, so a url without "|" or without "target=" throws
		// out of Query instead of returning "". For "endpoint?target=fpbd_ptfp|a=1&b=2", fplx is
		// "fpbd_ptfp" and params is ["a=1","b=2"].
		String[] urlarray = url.split("\\|");
		String[] params = (urlarray[1]).split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		String fplx = urlarray[0].split("target=")[1];

		httpRequest.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept","application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Accept-Encoding","gzip, deflate");
		httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Referer","http://www.yngs.gov.cn/web/template/style01/sscx/sscx.jsp");
		httpRequest.setHeader("Host","www.yngs.gov.cn");
		httpRequest.setHeader("Connection","keep-alive");

		try {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			for (int i = 0; i < params.length; i++) {
				// Only the text between the first and second '=' is kept, so "k=a=b" gives value
				// "a", and "k" alone gives an empty value.
				String[] p = params[i].split("\\=");
				String key = p[0];
				String value = "";
				if(p.length > 1)
				{
					value = p[1];
				}
				paramsList.add(new BasicNameValuePair(key, value));
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));

			// The saved store is installed on the client and also copied into an explicit Cookie
			// header such as "a=1;b=2;", with a trailing semicolon after each cookie.
			MyHttpCookies cookieHelper = new MyHttpCookies(context);
			CookieStore cs = cookieHelper.getuCookie();
			if (cs != null) {
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList = cs.getCookies();
				String cookie = "";
				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}

			// Both calls write the same "http.socket.timeout" parameter, so the later 30000 ms
			// value is the one in effect.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			httpClient.getParams().setParameter("http.socket.timeout", 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonObject = new JSONObject(strResult);

				// getString throws JSONException when "success" is missing. The catch-all then
				// turns that into an empty result.
				String success = jsonObject.getString("success");
				StringBuilder sb = new StringBuilder();
				if (success != null && success.equals("true")) {
					// This branch reads form fields by position, so the request string must list
					// invoice code, number, taxpayer id and amount in that order. Index 3 is
					// printed as the amount and index 2 as the taxpayer id.
					if (fplx.equals("fpbd_ptfp")) {
						sb.append("<p>发票代码:" + paramsList.get(0).getValue()
								+ "</p>");
						sb.append("<p>发票号码:" + paramsList.get(1).getValue()
								+ "</p>");
						sb.append("<p>开票金额:" + paramsList.get(3).getValue()
								+ "</p>");
						sb.append("<p>纳税人识别号:"+ paramsList.get(2).getValue() + "</p>");
						sb.append("<p>纳税人名称:" + jsonObject.getString("nsrmc")
								+ "</p>");
						sb.append("<p>行业名称:" + jsonObject.getString("swjg_mc")
								+ "</p>");
						sb.append("<p>税务机关名称:"
								+ jsonObject.getString("swjg_mc") + "</p>");
						sb.append("<p>售出地址:"
								+ jsonObject.getString("scjydz") + "</p>");
						sb.append("<p>状态:"
								+ jsonObject.getString("nsrztmc") + "</p>");
					} else {
						// Only the first element of the "data" array is shown; an empty array
						// throws and yields "".
						JSONObject data = jsonObject.getJSONArray("data" ).getJSONObject(0);
						sb.append("<p>发票代码:" + data.getString("fp_dm") + "</p>");
						sb.append("<p>发票号码:" + data.getString("fphm") + "</p>");
						sb.append("<p>行业名称:" + data.getString("swjg_mc") + "</p>");
						sb.append("<p>发售税务机关名称:"
								+ data.getString("swjg_mc") + "</p>");
						sb.append("<p>购货方纳税人名称:"
								+ data.getString("ghfnsrmc") + "</p>");
						sb.append("<p>比对结果:" + data.getString("bdjg") + "</p>");
						sb.append("<p>状态:" + data.getString("fp_kczt_mc")
								+ "</p>");
					}
				} else {
					// On an unsuccessful reply the raw JSON text is returned unchanged.
					sb.append(strResult);
				}
				// Cookies are saved back only after a 200 reply, so later queries reuse whatever
				// session the server set here.
				cookieHelper.setuCookie(httpClient.getCookieStore());
				strResult = sb.toString();
			} else {
				strResult = "Error Response: "
						+ httpResponse.getStatusLine().toString();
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
	 * Returns the raw response body without parsing it. The form carries every original field plus
	 * a generated jsxml document, and the body of that document depends on fplx.
	 */
	private String GetLocalTax(String url) {
		String[] urlarray = url.split("\\|");
		String[] params = (urlarray[1]).split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		
		httpRequest.setHeader("User-Agent","Mozilla/5.0 (Windows NT 5.1; rv:41.0) Gecko/20100101 Firefox/41.0");
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded");
		httpRequest.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpRequest.setHeader("Host","61.166.240.82");
		httpRequest.setHeader("Accept-Encoding","gzip, deflate");
		httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection","keep-alive");
		
		try {
			// fplx is the value of the third field. Fields from index 3 onward are read by
			// position: for "02" they are fpdm, fphm and yzm; for every other fplx they are fpdm,
			// fphm, fpje and yzm.
			String fplx = params[2].split("\\=")[1];
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			
			String jsxml;
			
			if(fplx.equals("02")) {
				String fpdm = params[3].split("\\=")[1];
				String fphm = params[4].split("\\=")[1];
				String yzm = params[5].split("\\=")[1];
				jsxml = "<?xml version=\"1.0\" encoding=\"GBK\"?>"
				+ "<rootVo sid=\"WB_QUERY_FPZWCX\" >"
				+ "<head></head>"
				+ "<properties><cell name=\"fpdm\" value=\"" + fpdm + "\" />"
				+ "<cell name=\"fphm\" value=\"" + fphm + "\" />"
				+ "<cell name=\"fpje\" value=\"\" />"
				+ "<cell" + " name=\"fplx\" value=\"02\" />"
				+ "<cell name=\"yzm\" value=\"" + yzm + "\" />"
				+ "</properties></rootVo>";
				httpRequest.setHeader("Referer","http://61.166.240.82/wssw/jsp/gzyw/fpcx/fpcx_init.jsp?fplx=02");
			    // The "02" path sends an empty amount both inside jsxml and as this extra form
			    // field.
			    paramsList.add(new BasicNameValuePair("rootVo.properties*fpje", ""));
			} else if(fplx.equals("05")) {
				String fpdm = params[3].split("\\=")[1];
				String fphm = params[4].split("\\=")[1];
				String fpje = params[5].split("\\=")[1];
				String yzm = params[6].split("\\=")[1];
				jsxml = "<?xml version=\"1.0\" encoding=\"GBK\"?>"
				+ "<rootVo sid=\"WB_QUERY_FPZWCX\" >"
				+ "<head></head>"
				+ "<properties><cell name=\"fpdm\" value=\"" + fpdm + "\" />"
				+ "<cell name=\"fphm\" value=\"" + fphm + "\" />"
				+ "<cell name=\"fpje\" value=\"" + fpje + "\" />"
				+ "<cell" + " name=\"fplx\" value=\"05\" />"
				+ "<cell name=\"yzm\" value=\"" + yzm + "\" />"
				+ "</properties></rootVo>";
				httpRequest.setHeader("Referer","http://61.166.240.82/wssw/jsp/gzyw/fpcx/fpcx_init.jsp?fplx=05");
			} else {
				String fpdm = params[3].split("\\=")[1];
				String fphm = params[4].split("\\=")[1];
				String fpje = params[5].split("\\=")[1];
				String yzm = params[6].split("\\=")[1];
				jsxml = "<?xml version=\"1.0\" encoding=\"GBK\"?>" 
						+ "<rootVo sid=\"WB_QUERY_QSQYCX\" >"
						+ "<head></head>"
						+ "<properties><cell name=\"fpdm\" value=\"" + fpdm
						+ "\" />" 
						+ "<cell name=\"fphm\" value=\""+ fphm + "\" />" 
						+ "<cell name=\"fpje\" value=\"" + fpje + "\" />" 
						+ "<cell name=\"yzm\" value=\"" + yzm + "\" />" 
						+ "</properties></rootVo>";
				httpRequest.setHeader("Referer","http://61.166.240.82/wssw/jsp/gzyw/wlfpcx/wlfpcx_init.jsp");
			}

			for (int i = 0; i < params.length; i++) {
				String key = (params[i].split("\\="))[0];
				// Every field must contain '='. Otherwise index 1 is out of bounds, the exception
				// is caught, and the result is "". Extra '=' segments are dropped.
				String val = (params[i].split("\\="))[1];
				paramsList.add(new BasicNameValuePair(key, val));
			}
			paramsList.add(new BasicNameValuePair("jsxml", jsxml));
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,
					"UTF-8"));

			MyHttpCookies cookieHelper = new MyHttpCookies(context);
			CookieStore cs = cookieHelper.getuCookie();
			if (cs != null) {
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList = cs.getCookies();
				String cookie = "";
				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}

			// Unlike the national path, this path sets no timeouts here and does not save cookies
			// back after the reply.
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				strResult = "Error Response: "
						+ httpResponse.getStatusLine().toString();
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
}
