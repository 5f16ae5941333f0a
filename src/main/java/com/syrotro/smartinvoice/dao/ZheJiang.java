/*
 * Sends one invoice lookup as a form POST and turns the JSON reply into HTML-escaped text. Query
 * chooses between GetNationTax and GetLocalTax by the first character of invoiceType, and each
 * method takes a url of the form "endpoint|key=value&key=value". Both methods load saved cookies
 * through MyHttpCookies, attach them to the inherited httpClient and also send them as a Cookie
 * header. Both write into the inherited strResult and end in a finally block that aborts the
 * request and calls shutDownClient.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.text.TextUtils;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZheJiang extends HttpClients implements ICustomQuery {

	public ZheJiang(Activity act) {
		super(act);
	}

	@Override
	public String Query(String url,String invoiceType) {
		String result;
		// Only a leading "1" picks GetNationTax; any other value, including an empty string, picks
		// GetLocalTax. A null invoiceType throws here, because Query catches nothing.
		if(invoiceType.startsWith("1")){
			result=GetNationTax(url);
		}else{
			result=GetLocalTax(url);
		}
		
		return result;
	}

	
	private String GetNationTax(String url) {
		
		// These splits run before the try block, so a url with no "|" throws
		// ArrayIndexOutOfBoundsException out of Query instead of returning "". For example,
		// "endpoint?target=fpbd_ptfp|a=1&b=2" gives the endpoint, the parameter list ["a=1","b=2"]
		// and fplx "fpbd_ptfp".
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		
		HttpPost httpRequest=new HttpPost(urlarray[0]);
		// The endpoint must contain "target=". fplx decides later which reply shape is parsed.
		String fplx=urlarray[0].split("target=")[1];
		
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Accept-Encoding","gzip, deflate");
		httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Referer","http://www.yngs.gov.cn/web/template/style01/sscx/sscx.jsp");
		httpRequest.setHeader("Host","www.yngs.gov.cn");
		httpRequest.setHeader("Connection","keep-alive");
	
		
		try {
			List<NameValuePair> paramsList=new ArrayList<NameValuePair>();
			for(int i=0;i<params.length;i++){
				// A pair with no "=" still gets a parameter, with an empty value. For "a=b=c" only
				// "b" is kept, because pair[2] is ignored.
				String[] pair=params[i].split("\\=");
				String key=pair[0];
				String value="";
				if(pair.length>1){
					value =pair[1];
				}
				paramsList.add(new BasicNameValuePair(key, value));
			}
			
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
			MyHttpCookies cookies=new MyHttpCookies(context);
			CookieStore store=cookies.getuCookie();
			if(store!=null){
				httpClient.setCookieStore(store);
				List<Cookie> cookielist=store.getCookies();
				String cookie="";
				// Cookies are flattened as "name=value;" per cookie, so two cookies give
				// "x=1;y=2;". This header goes out together with the cookie store set on the
				// client.
				for (Cookie c : cookielist) {
					 cookie+=c.getName()+"="+c.getValue()+";";
				}
				httpRequest.setHeader("Cookie",cookie);
			}
		
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			// This replaces the 10000 set just above, so execute runs with a 30-second socket
			// timeout.
			httpClient.getParams().setParameter(
	                CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				strResult=EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject=new JSONObject(strResult);
				// getString throws if "success" is absent. That lands in the generic catch, and
				// the method returns "".
				String success=jsonObject.getString("success");
				StringBuilder sb=new StringBuilder();
				
				if(success!=null&&success.equals("true")){
					// For this target the reply carries no invoice fields, so the invoice code,
					// number, taxpayer id and amount are echoed from the form parameters. This
					// relies on their order in the url: index 0, 1, 2 and 3 are read under the
					// code, number, taxpayer-id and amount labels.
					if(fplx.equals("fpbd_ptfp")){
						sb.append("<p>发票代码:"+TextUtils.htmlEncode(paramsList.get(0).getValue())+"</p>");
						sb.append("<p>发票号码:"+TextUtils.htmlEncode(paramsList.get(1).getValue())+"</p>");
						sb.append("<p>开票金额:"+TextUtils.htmlEncode(paramsList.get(3).getValue())+"</p>");
						sb.append("<p>纳税人识别号:"+TextUtils.htmlEncode(paramsList.get(2).getValue())+"</p>");
						sb.append("<p>纳税人名称:" + TextUtils.htmlEncode(jsonObject.getString("nsrmc")) + "</p>");
						sb.append("<p>行业名称:"+TextUtils.htmlEncode(jsonObject.getString("swjg_mc"))+"</p>");
						sb.append("<p>税务机关名称:"+TextUtils.htmlEncode(jsonObject.getString("swjg_mc"))+"</p>");
						sb.append("<p>售出地址:"+TextUtils.htmlEncode(jsonObject.getString("scjydz"))+"</p>");
						sb.append("<p>状态:"+TextUtils.htmlEncode(jsonObject.getString("nsrztmc"))+"</p>");
					}else{
						// Only the first element of the "data" array is shown. An empty array
						// throws and yields "".
						JSONObject data=jsonObject.getJSONArray("data").getJSONObject(0);
						sb.append("<p>发票代码:" + TextUtils.htmlEncode(data.getString("fp_dm")) + "</p>");
						sb.append("<p>发票号码:" + TextUtils.htmlEncode(data.getString("fphm")) + "</p>");
						sb.append("<p>行业名称:"+TextUtils.htmlEncode(data.getString("swjg_mc"))+"</p>");
						sb.append("<p>发售税务机关名称:"+TextUtils.htmlEncode(data.getString("swjg_mc"))+"</p>");
						sb.append("<p>购货方纳税人名称:"+TextUtils.htmlEncode(data.getString("ghfnsrmc"))+"</p>");
						sb.append("<p>比对结果:"+TextUtils.htmlEncode(data.getString("bdjg"))+"</p>");
						sb.append("<p>状态:"+TextUtils.htmlEncode(data.getString("fp_kczt_mc"))+"</p>");
					}
				}else{
					// When success is not "true", the whole raw reply is HTML-escaped and
					// returned, so the caller still sees the server's message.
					sb.append(TextUtils.htmlEncode(strResult));
				}
				// Cookies are saved back only after a 200 reply, so the next query reuses whatever
				// session the server set.
				cookies.setuCookie(httpClient.getCookieStore());
				strResult=sb.toString();
			}else {
				// A non-200 reply returns the status line, not an empty string, so callers can
				// tell it apart from an exception.
				strResult="Error Response: "+httpResponse.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			strResult="";
			e.printStackTrace();
		} catch (IOException e) {
			strResult="";
			e.printStackTrace();
		}catch (Exception e) {
			strResult="";
			e.printStackTrace();
		}finally{
			httpRequest.abort();
			shutDownClient();
		}

		return strResult;
	}
	
	private String GetLocalTax(String url) {
		
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		
		HttpPost httpRequest=new HttpPost(urlarray[0]);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:41.0) Gecko/20100101 Firefox/41.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpRequest.setHeader("Accept", "text/javascript, text/html, application/xml, text/xml, */*");
		httpRequest.setHeader("Host","etax.zjds.gov.cn");
		httpRequest.setHeader("Referer","http://etax.zjds.gov.cn/sword?ctrl=SwordPage_redirect&pagename=pages/tf/wsxt/xtzy/fpcx/page/fpcx_sn.jsp");
		httpRequest.setHeader("Accept-Encoding","gzip, deflate");
		httpRequest.setHeader("Accept-Language","zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection","keep-alive");
		
		try {
			// The first three parameters are read by position, not by key. A missing "=value"
			// throws ArrayIndexOutOfBoundsException, which is caught and gives "".
			String fpdm=params[0].split("\\=")[1];
			String fphm=params[1].split("\\=")[1];
			String fpje=params[2].split("\\=")[1];
			List<NameValuePair> paramsList=new ArrayList<NameValuePair>();
			// The three values are placed as-is between quotes inside a hand-built JSON string.
			// That string is then sent as the single form field "postData".
			String postData="{\"tid\":\"sword?tid=WsxtXtzyfpcx100BLH_search\",\"ctrl\":\"\",\"page\":\"\",\"data\":[{\"beanname\":null,\"sword\":\"SwordForm\",\"name\":\"CwFormID\",\"data\":{\"fpdm\":{\"value\":\""+fpdm+"\"},\"fphm\":{\"value\":\""+fphm+"\"},\"fpje\":{\"value\":\""+fpje+"\"}}}]}";
		    paramsList.add(new BasicNameValuePair("postData", postData));
		    httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
			MyHttpCookies cookies=new MyHttpCookies(context);
			CookieStore store=cookies.getuCookie();
			if(store!=null){
				httpClient.setCookieStore(store);
				List<Cookie> cookielist=store.getCookies();
				String cookie="";
				for (Cookie c : cookielist) {
					 cookie+=c.getName()+"="+c.getValue()+";";
				}
				httpRequest.setHeader("Cookie",cookie);
			}
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			
			if(httpResponse.getStatusLine().getStatusCode()==200){
				strResult=EntityUtils.toString(httpResponse.getEntity());		
				JSONObject jsonObject=new JSONObject(strResult);
				JSONArray jsonArray=jsonObject.getJSONArray("data");
				// The reply's "data" array decides the outcome. Exactly two elements means the
				// lookup found nothing, and the message is in element 1 under data.result.value.
				// Any other length reads element 2, so a reply with fewer than three elements
				// throws and yields "".
				if(jsonArray.length()==2){
					JSONObject data=jsonArray.getJSONObject(1).getJSONObject("data");
					String result=data.getJSONObject("result").getString("value");
					strResult="你查询的发票不存在,"+TextUtils.htmlEncode(result);
				}else{
					JSONObject data=jsonArray.getJSONObject(2).getJSONObject("data");
					StringBuilder sb=new StringBuilder();
					// Each field in element 2's data is an object whose text sits under "value". A
					// missing field throws, which discards everything built so far and returns "".
					sb.append("<p>发票代码:"+TextUtils.htmlEncode(data.getJSONObject("fpdm").getString("value")));
					sb.append("<p>发票号码:"+TextUtils.htmlEncode(data.getJSONObject("fphm").getString("value")));
					sb.append("<p>是否出售:"+TextUtils.htmlEncode(data.getJSONObject("ifSell").getString("value")));
					sb.append("<p>出售税务机关:"+TextUtils.htmlEncode(data.getJSONObject("swj").getString("value")));
					sb.append("<p>购买纳税人（付款方）:"+TextUtils.htmlEncode(data.getJSONObject("qymc").getString("value")));
					sb.append("<p>是否已缴销:"+TextUtils.htmlEncode(data.getJSONObject("ifYjx").getString("value")));
					sb.append("<p>缴销时间:"+TextUtils.htmlEncode(data.getJSONObject("jxrq").getString("value")));
					sb.append("<p>开票日期:"+TextUtils.htmlEncode(data.getJSONObject("kprq").getString("value")));
					sb.append("<p>开票内容:"+TextUtils.htmlEncode(data.getJSONObject("kpnr").getString("value")));
					sb.append("<p>合计金额:"+TextUtils.htmlEncode(data.getJSONObject("hjje").getString("value")));
					sb.append("<p>开票金额与查询金额是否相同:"+TextUtils.htmlEncode(data.getJSONObject("pd").getString("value")));
					strResult=sb.toString();
				}
				
				
			}else {
				strResult="Error Response: "+httpResponse.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			strResult="";
			e.printStackTrace();
		} catch (IOException e) {
			strResult="";
			e.printStackTrace();
		}catch (Exception e) {
			strResult="";
			e.printStackTrace();
		}finally{
			// The finally block runs on success, on an error status and after a caught exception
			// alike, so the request is always aborted and shutDownClient is always called before
			// returning.
			httpRequest.abort();
			shutDownClient();
		}

		return strResult;
	}

}
