/*
 * Queries a regional invoice-verification service and turns the reply into text for display. Query
 * sends invoice types starting with "1" to a form POST that carries a JSON parameter string, and
 * all other types to a GET with the code, number and captcha in the query string. Both methods
 * read an "endpoint|key=value&key=value" argument by position. Both load a cookie store from
 * MyHttpCookies, send it with the request, and write the client's store back after a 200 reply, so
 * the session carries over between calls. The result lands in the inherited strResult: HTML
 * paragraphs, an error-status line, or an empty string after any exception.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited httpClient, context and strResult members, and each query method ends by
 * calling shutDownClient.
 */
public class SanXi extends HttpClients implements ICustomQuery{

	public SanXi(Activity act) {
		super(act);
	}

	/**
	 * Chooses the backend by the first character of invoiceType only, and a null invoiceType
	 * throws before any request is made. For example, "10" goes to GetNationTax, while "2" or an
	 * empty string goes to GetLocalTax.
	 */
	@Override
	public String Query(String url, String invoiceType) {
		String result="";
		if(invoiceType.startsWith("1"))
			result=GetNationTax(url);
		else
			result=GetLocalTax(url);
		return result;
	}
	
	/**
	 * 国税
	 * @param url 该地区所需的所有参数
	 * @return 该地区的查询结果
	 */
	private String GetNationTax(String url){
		// Splitting on "|" happens before the try block, so an argument without "|" throws out of
		// this method. A parameter list with fewer than four parts fails inside the try and yields
		// an empty string. For example, "endpoint|fpdm=123&fphm=456&cxm=789&yzm=ab" gives the
		// endpoint and four pairs.
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		//设置请求头
		httpRequest.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept","application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer", "http://www.sn-n-tax.gov.cn:9006/wlfpcy/wlfp/fpcy_gz/");
		httpRequest.setHeader("Host", "www.sn-n-tax.gov.cn:9006");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");
		httpRequest.setHeader("X-Requested-With","XMLHttpRequest");
		try {			
			// Values are taken by position, not by key, and only the text between the first and
			// second "=" is kept.
			String FPDM=params[0].split("\\=")[1];
			String FPHM=params[1].split("\\=")[1];
			String CXM=params[2].split("\\=")[1];
			String YZM=params[3].split("\\=")[1];
			// The JSON is assembled by concatenation with page 1 and a page size of 20 fixed. It
			// is sent as the parameters form field next to the service name and method.
			String jsonData="{\"fp_dm\":\"" + FPDM + "\",\"fphm\":\"" + FPHM + "\",\"cxh\":\"" + CXM + "\",\"ip\":\"203.0.113.23\",\"rand\":\"" + YZM + "\",\"pageNo\"" + ":1,\"pageSize\":20,\"dealMethod\":\"doService\"}";
			
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("service", "S_WLFPCY"));
			paramsList.add(new BasicNameValuePair("serviceMethod", "doService"));
			paramsList.add(new BasicNameValuePair("parameters", jsonData));
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			// The saved store is attached to the client and also written out as a Cookie header
			// with one name=value; pair per cookie, so a=1 and b=2 give "a=1;b=2;". With no saved
			// store, the request goes out without cookies.
			MyHttpCookies myCookies=new MyHttpCookies(context);
			CookieStore cookieStore=myCookies.getuCookie();
			if(cookieStore!=null){
				httpClient.setCookieStore(cookieStore);
				List<Cookie> cookieList=cookieStore.getCookies();
				String cookie = "";
				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie",cookie);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				//取出回应字串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// The reply must hold mbvo.data with an XMXX array. A missing key or a non-JSON
				// body throws JSONException, which the last catch turns into an empty string.
				JSONObject jsonObject = new JSONObject(strResult);
				JSONObject data=jsonObject.getJSONObject("mbvo").getJSONObject("data");
				JSONArray mxArray=data.getJSONArray("XMXX");
				StringBuilder sb=new StringBuilder();
				sb.append("<p>发票代码:"+data.getString("FP_DM")+"</p>");
				sb.append("<p>发票号码:"+data.getString("FPHM")+"</p>");
				sb.append("<p>行业分类:"+data.getString("HYFL_DM")+"</p>");
				sb.append("<p>开票日期:"+data.getString("KPRQ")+"</p>");
				sb.append("<p>受票方名称:"+data.getString("SPF_MC")+"</p>");
				sb.append("<p>查询号:"+data.getString("CXH")+"</p>");
				sb.append("<p>纳税人识别号:</p>");
				sb.append("<p>合计金额:"+data.getString("HJJE_XX")+"</p>");
				sb.append("<p>金额大写:"+data.getString("HJJE_DX")+"</p>");
				sb.append("<p>开票单位:"+data.getString("KPF_MC")+"</p>");
				sb.append("<p>电话:"+data.getString("KPF_DZDH")+"</p>");
				sb.append("<p>开票人:"+data.getString("KPR")+"</p>");
				sb.append("<p>项目--------数量--------单价--------金额</p>");
				// Each line item becomes one paragraph of name, quantity, unit price and amount
				// joined by dashes. An empty XMXX leaves only the header row.
				for(int j=0;j<mxArray.length();j++)
					sb.append("<p>"+mxArray.getJSONObject(j).getString("XM")+"-----"+mxArray.getJSONObject(j).getString("SL")+"-----"+mxArray.getJSONObject(j).getString("DJ")+"-----"+mxArray.getJSONObject(j).getString("JE")+"</p>");
				strResult=sb.toString();
				// Cookies are saved only after the whole reply has parsed, so a failed parse keeps
				// the previously stored session.
				myCookies.setuCookie(httpClient.getCookieStore());
			}
			else 
				strResult = "Error Response: "+ httpResponse.getStatusLine().toString();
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
			// Runs on every path, including after a caught exception, so each call ends with the
			// request aborted and shutDownClient called.
			httpRequest.abort();
			shutDownClient();
		}
		return strResult;
	}
	
	/**
	 * 地税
	 * @param url 该地区所需的所有参数
	 * @return 该地区的查询结果
	 */
	private String GetLocalTax(String url){
		// As in GetNationTax, this parsing sits outside the try block, so a missing "|" or fewer
		// than three parameters throws to the caller.
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		String fpdm=params[0].split("\\=")[1];
		String fphm=params[1].split("\\=")[1];
		String yzm=params[2].split("\\=")[1];
		// Code and number are joined into a single fphm value without encoding. For example, code
		// 123 and number 456 send fphm=123456 followed by the checkcode.
		HttpGet httpRequest=new HttpGet(urlarray[0]+"?fphm="+fpdm+fphm+"&checkcode="+yzm);
		try {
			//设置请求头
			httpRequest.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
			httpRequest.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			httpRequest.setHeader("Referer", "http://218.26.133.58:85/Sehup/invseek/web.jsp");
			httpRequest.setHeader("Host", "218.26.133.58:85");
			httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
			httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
			httpRequest.setHeader("Connection", "keep-alive");
			MyHttpCookies myCookies=new MyHttpCookies(context);
			CookieStore cookieStore=myCookies.getuCookie();
			if(cookieStore!=null){
				httpClient.setCookieStore(cookieStore);
				List<Cookie> cookieList=cookieStore.getCookies();
				String cookie = "";
				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie",cookie);
			}
			// Both lines set the socket read timeout in milliseconds, and the later value, 30000,
			// is the one in effect.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			httpClient.getParams().setParameter("http.socket.timeout", 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				strResult=EntityUtils.toString(httpResponse.getEntity());
				// The result is the text between the first "$" and the next "<a", so "head$Valid<a
				// href" yields "Valid". A reply with no "$" is reported as a wrong, case-sensitive
				// captcha.
				if(strResult.contains("$"))
					strResult=strResult.split("\\$")[1].split("<a")[0];
				else
					strResult="你输入的验证码不正确!验证码区分大小写";
				myCookies.setuCookie(httpClient.getCookieStore());
			}
			else
				strResult = "Error Response: "+ httpResponse.getStatusLine().toString();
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
