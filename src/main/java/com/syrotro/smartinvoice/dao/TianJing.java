/*
 * Queries an invoice with a direct form POST and returns the text result synchronously. Query
 * picks one of two paths from the first character of the invoice type. Both paths parse
 * "address|k=v&...", post the fields as UTF-8 form data and reuse stored cookies. They save the
 * updated cookies only after a 200 response. Both write to the inherited strResult field and shut
 * the inherited client down when they finish, so each call leaves the client closed. Failures come
 * back as an "Error Response: " status text or as an empty string.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class TianJing extends HttpClients implements ICustomQuery {
	public TianJing(Activity act ) {
		super(act);
	}

	@Override
	public String Query(String url, String invoiceType) {
		String result="";
		// A type such as "10" goes to the national path. Any other type, including "", goes to the
		// local path.
		if(invoiceType.startsWith("1")){
			result=GetNationTax(url);
		}else{
			result=GetLocalTax(url);
		}
		
		return result;
	}

	
	/**
	 * Posts every field under its own key and turns the JSON reply into HTML paragraphs.
	 */
	private String GetNationTax(String url){
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		
		HttpPost  httpRequest = new HttpPost(urlarray[0]);
		
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer", "http://fpxxbd.tjsat.gov.cn/fpxxbd/");
		httpRequest.setHeader("Host", "fpxxbd.tjsat.gov.cn");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");
		httpRequest.setHeader("Pragma", "no-cache");
		httpRequest.setHeader("Cache-Control", "no-cache");
		httpRequest.setHeader("X-Requested-With", "XMLHttpRequest");
	
		try {
			List<NameValuePair> paramsList=new ArrayList<NameValuePair>();
			for(int i=0;i<params.length;i++){
				// A field without '=' is sent with value "". For "a=b=c", only "b" is sent.
				String[] param=params[i].split("\\=");
				String key=param[0],value="";
				if(param.length>1){
					value=param[1];
					// For TypeC, the value is replaced by a code chosen from the fourth field's
					// value, whatever its key is. For example, "kpje=5" gives 2020G. Amounts not
					// listed fall back to 2020K.
					if(key.equals("invoiceType")&&value.equals("TypeC")){
						String[] kpje=params[3].split("\\=");
						if(kpje.length>1){
						  String je=kpje[1];
						  switch(je){
						  case "1":
							  value="2020D";
							  break;
						  case "5":
							  value="2020G";
							  break;
						  case "10":
							  value="2020H";
							  break;
						  case "20":
							  value="2020I";
							  break;
						  case "50":
							  value="2020J";
							  break;
						  case "100":
							  value="2020K";
							  break;
						  default:
							  value="2020K";
							  break;
						  }					 	
						}

					}
				}
				paramsList.add(new BasicNameValuePair(key, value));
			}
			
		    httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
		    
			// Stored cookies are loaded into the client and also sent as an explicit header.
			MyHttpCookies httpCookies=new MyHttpCookies(context);
			
			CookieStore cs = httpCookies.getuCookie();
			if(cs!=null){
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList =   cs.getCookies();
				String cookie = "";
					for (Cookie c:cookieList) {
						// Two cookies a=1 and b=2 produce "a=1;b=2;".
						cookie = cookie+c.getName() + "=" + c.getValue()+";";
					}
				httpRequest.setHeader("Cookie",  cookie);
			}
				
			// Both calls set the same socket timeout parameter, so the later value of 30000 ms is
			// the one in effect.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);

			httpClient.getParams().setParameter(  
			                CoreConnectionPNames.SO_TIMEOUT,  
			                30000);
					
		    HttpResponse httpResponse = httpClient.execute(httpRequest);
		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	
		        strResult = EntityUtils.toString(httpResponse.getEntity());
		        
		        StringBuilder sb=new StringBuilder();
		        JSONObject jsonObject=new JSONObject(strResult);
		        boolean flag=jsonObject.getBoolean("flag");
		        String msg=jsonObject.getString("message");
		        // If flag is false, only the message is shown. Otherwise each option becomes a
		        // "name:value" paragraph, with values whose flag is "1" shown bold and coloured,
		        // and the message follows.
		        if(!flag){
		        	sb.append("<p>"+msg+"</p>");
		        }else{
		        	JSONArray options=jsonObject.getJSONArray("options");
		        	for(int i=0;i<options.length();i++){
		        		JSONObject item=options.getJSONObject(i);
		        		String name=item.getString("name");
		        		String inputValue=item.getString("inputValue");
		        		String strflag=item.getString("flag");
		        		if(strflag.equals("1")){
		        			sb.append("<p>"+name+":<font color='#A57f57'><b>"+inputValue+"</b></font></p>");
		        		}else{
		        			sb.append("<p>"+name+":"+inputValue+"</p>");
		        		}
		        	}
		        	sb.append("<p>"+msg+"</p>");
		        }
		        
		        strResult=sb.toString();
				// Cookies are saved only after a 200 response with parsable JSON. A JSON error
				// reaches the last catch and returns "".
				httpCookies.setuCookie(httpClient.getCookieStore());
		    } else{
		        strResult = "Error Response: "+httpResponse.getStatusLine().toString();
		    }
		} catch (ClientProtocolException e) {
		    strResult = "";
		    e.printStackTrace();
		} catch (IOException e) {
		    strResult= "";
			e.printStackTrace();
		}    catch (Exception e) {
		    strResult= "";
		    e.printStackTrace();
		} finally{
		    // Runs on every path, including errors, so the client is shut down after each query.
		    httpRequest.abort();
		    shutDownClient();
		}
		return strResult;
	}
	
	private String GetLocalTax(String url){
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		
		HttpPost  httpRequest = new HttpPost(urlarray[0]);	
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer", "http://fpcx.xads.gov.cn/sxlt/inv/invqueryinit.do");
		httpRequest.setHeader("Host", "fpcx.xads.gov.cn");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");

		try {
			// Fields are taken by position: query type, an unused field, then the two query values
			// and the captcha. A field without '=' throws and ends in the catch that returns "".
			String queryType=params[0].split("\\=")[1];
			String s=params[1].split("\\=")[1];
			String JDPH=params[2].split("\\=")[1];
			String CXM=params[3].split("\\=")[1];
			String YZM=params[4].split("\\=")[1];
			
			List<NameValuePair> paramsList=new ArrayList<NameValuePair>();
			// The values are sent under the server's names, not the incoming keys.
			paramsList.add(new BasicNameValuePair("paramOne", JDPH));
			paramsList.add(new BasicNameValuePair("paramTwo", CXM));
			paramsList.add(new BasicNameValuePair("securityCode", YZM));
			paramsList.add(new BasicNameValuePair("queryType", queryType));
		
		    httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
		    
			MyHttpCookies httpCookies=new MyHttpCookies(context);
			
			CookieStore cs = httpCookies.getuCookie();
			if(cs!=null){
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList =   cs.getCookies(); 
					String cookie = "";
					for (Cookie c:cookieList) {
						cookie = cookie+c.getName() + "=" + c.getValue()+";";
					}	
				httpRequest.setHeader("Cookie",  cookie);
			}
		
		    HttpResponse httpResponse = httpClient.execute(httpRequest);
		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	// The raw response body is returned unchanged, without the JSON formatting of the
		    	// national path.
		    	strResult = EntityUtils.toString(httpResponse.getEntity());
		    	httpCookies.setuCookie(httpClient.getCookieStore());
		    } else{
		        strResult = "Error Response: "+httpResponse.getStatusLine().toString();
		    }
		} catch (ClientProtocolException e) {
		    strResult = "";
		    e.printStackTrace();
		} catch (IOException e) {
		    strResult= "";
			e.printStackTrace();
		}    catch (Exception e) {
		    strResult= "";
		    e.printStackTrace();
		}finally{
		    httpRequest.abort();
		    shutDownClient();
		}
		return strResult;
	}

}
