/*
 * Sends an invoice query as a URL-encoded POST form and reduces the JSON reply to a message or
 * HTML paragraphs. Query routes on the first character of cityCode: "1" goes to GetNationTax and
 * anything else to GetLocalTax. GetLocalTax copies the input's key=value pairs into the form,
 * sends stored cookies both through the client's cookie store and as an explicit header, and hands
 * a 200 body to one of three loaders chosen by fplx.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.net.URLEncoder;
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

public class ChongQing extends HttpClients implements ICustomQuery {
	
	public ChongQing (Activity act) {
		super(act);
	}
	
	@Override
	public String Query(String url, String cityCode) {
		return (cityCode.startsWith("1")) ? GetNationTax(url) : GetLocalTax(url);
	}
	
	private String GetNationTax(String strCode){
		String[] urlarray = strCode.split("\\|");
		
		String[] params = urlarray[1].split("&");
		
		return "";
	}
	
	private String GetLocalTax(String strCode) {
		
		String[] urlarray = strCode.split("\\|");
		
		String[] params = urlarray[1].split("&");
		
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:41.0) Gecko/20100101 Firefox/41.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Host", "www.cq-l-tax.gov.cn");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		
		String fplx = "";
		//填充表单
		try {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			
			// fplx only picks the loader and is never sent. A pair without "=" is sent with an
			// empty value. For "fkfmc=X", both fkfmcs (X already URL-encoded) and fkfmc (X raw)
			// are added, so fkfmcs is encoded twice once the form entity encodes it.
			for(int i=0;i<params.length;i++){
				String param = params[i];
				// For "k=a=b" only "a" is kept as the value.
				String[] kv = param.split("\\=");
				String k=kv[0];
				
				if (k.equals("fplx")){//fplx发票类别不处理
					fplx=kv[1]; 
					continue;
				}
				
				String v="";
				if(kv.length > 1){
					v=kv[1]; 
					if(k.equals("fkfmc"))
						paramsList.add(new BasicNameValuePair("fkfmcs", URLEncoder.encode(v)));
				} 
				paramsList.add(new BasicNameValuePair(k, v));
			}
			
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));  
			
			MyHttpCookies cookies = new MyHttpCookies(context);
			CookieStore cookieStore = cookies.getuCookie();
			if(cookieStore != null)
			{
				httpClient.setCookieStore(cookieStore);
				
				List<Cookie> cookieList = cookieStore.getCookies(); 
				
				String cookie = "";
				for(Cookie c:cookieList)
		        {                    
					// Produces "name1=value1;name2=value2;" from every cookie, each followed by a
					// semicolon.
					cookie += c.getName()+"=" +  c.getValue() +";";
		        }
				httpRequest.setHeader("Cookie", cookie);
			}

			//提交数据
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			// Both calls set the same "http.socket.timeout" parameter, so the later 30000 ms value
			// is the one in effect.
			httpClient.getParams().setParameter("http.socket.timeout", 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			//数据返回
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				
				// "1" selects loadJD and "2" selects loadDE; any other value, including an empty
				// one when fplx is absent, selects loadHY.
				if(fplx.equals("1")){
					strResult = loadJD(strResult);
				}else if(fplx.equals("2")){
					strResult = loadDE(strResult);
				}else{
					strResult = loadHY(strResult);
				}
				cookies.setuCookie(httpClient.getCookieStore());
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
	 * Status "0" returns msg as plain text; any other status wraps msg in a heading paragraph plus
	 * its own paragraph. Invalid JSON or a missing status or msg key returns "".
	 */
	private String loadJD(String strdata){
		String s = "";
		try{
			JSONObject data = new JSONObject(strdata);
			StringBuilder sb = new StringBuilder(); 
		    if(data.getString("status").equals("0")){
		    	sb.append(data.getString("msg"));
		    }else{
		    	sb.append("<p>查询结果如下：</p>");
				sb.append("<p>"+data.getString("msg")+"</p>");
		    }
		    s = sb.toString();
		}catch(Exception e){
			
		}
		
		return s;
	}
	
	/**
	 * Same steps and output as loadJD for the second invoice type.
	 */
	private String loadDE(String strdata){
		String s = "";
		try{
			JSONObject data = new JSONObject(strdata);
			StringBuilder sb = new StringBuilder(); 
		    if(data.getString("status").equals("0")){
		    	sb.append(data.getString("msg"));
		    }else{
		    	sb.append("<p>查询结果如下：</p>");
				sb.append("<p>"+data.getString("msg")+"</p>");
		    }
		    s = sb.toString();
		}catch(Exception e){
			
		}

		return s;
	}
	
	/**
	 * Same steps and output as loadJD, used for every fplx other than "1" and "2".
	 */
	private String loadHY(String strdata){
		String s = "";
		try{
			JSONObject data = new JSONObject(strdata);
			StringBuilder sb = new StringBuilder(); 
		    if(data.getString("status").equals("0")){
		    	sb.append(data.getString("msg"));
		    }else{
		    	sb.append("<p>查询结果如下：</p>");
				sb.append("<p>"+data.getString("msg")+"</p>");
		    }
		    s = sb.toString();
		}catch(Exception e){
			
		}

		return s;
	}
	
}
