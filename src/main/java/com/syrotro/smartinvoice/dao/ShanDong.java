/*
 * Answers invoice checks for one region: invoice types starting with "1" get a fixed message, and
 * all others go through a two-step exchange. The first POST sends the invoice code, number, amount
 * and captcha as an XML document, and parseXml extracts a tid from its reply. The second POST
 * trades that tid for the record XML, and parseXml narrows it to fields rendered as HTML
 * paragraphs. Cookies from MyHttpCookies are loaded before each request and saved after each 200
 * reply, so the second request carries the session the first one set. Exceptions leave strResult
 * empty, and non-200 replies give an error-status line.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ShanDong extends HttpClients implements ICustomQuery{

	public ShanDong(Activity act) {
		super(act);
	}

	/**
	 * Same dispatch rule as the other regions: an invoiceType starting with "1" selects the
	 * national path, and anything else selects the local one. A null invoiceType throws.
	 */
	@Override
	public String Query(String url, String invoiceType) {
		String result="";
		if(invoiceType.startsWith("1"))//国税
			result=GetNationTax(url);
		else							//地税
			result=GetLocalTax(url);
		return result;
	}
	
	/**
	 * 国税
	 * @param url 该地区所需的所有参数
	 * @return 该地区的查询结果
	 */
	public String GetNationTax(String url){
		//暂时没有这个地方的国税
		return "山东国税还未实现!";
	}
	
	/**
	 * 地税
	 * @param url 该地区所需的所有参数
	 * @return 该地区的查询结果
	 */
	public String GetLocalTax(String url){
		// Endpoint parsing runs outside the try, so an argument without "|" throws to the caller.
		// The four positional values are read inside the try.
		String[] urlarray=url.split("\\|");
		String[] params=urlarray[1].split("&");
		// Only an https argument has its client replaced by the result of wrapClient, before the
		// first request is built.
		if(url.startsWith("https:"))
			httpClient = wrapClient(httpClient);
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		//设置请求头
		httpRequest.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36");
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
		httpRequest.setHeader("Accept","text/plain;charset=UTF-8");
		try {
								
			// Values are read by position (code, number, amount, captcha), each taken from the
			// text after its first "=".
			String fpdm=params[0].split("=")[1];
			fpdm=params[0].split("\\=")[1];
			String fphm=params[1].split("\\=")[1];
			String kpje=params[2].split("\\=")[1];
			String yzm=params[3].split("\\=")[1];
			
			//先提交发票信息，返回中带有tid
			String requestXml="<taxML xmlns=\"http://www.chinatax.gov.cn/gt3nf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"SbFpcyCshReq\" "
					+ "cnName=\"\" name=\"SbFpcyCshReq\" version=\"SW5001-2006\">"
					+ "<fpdm>"+fpdm+"</fpdm>"
					+ "<fphm>"+fphm+"</fphm>"
					+ "<fpje>"+kpje+"</fpje>"
					+ "<yzm>"+yzm+"</yzm><ip>undefined</ip></taxML>";
			// The same sid is sent with both requests.
			String sid="ETax.SB.fpdkcx.Fpcy";
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("requestXml", requestXml));
			paramsList.add(new BasicNameValuePair("sid", sid));
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			// Cookies are loaded before the first post and saved right after its 200 reply, so the
			// second post picks up the session the first one set.
			MyHttpCookies myCookies=new MyHttpCookies(context);
			if(myCookies.getuCookie()!=null)
				httpClient.setCookieStore(myCookies.getuCookie());
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				strResult = EntityUtils.toString(httpResponse.getEntity());
				myCookies.setuCookie(httpClient.getCookieStore());
				String tid=parseXml(strResult, "tid");
				//有了tid后，用tid查询
				List<NameValuePair> paramsList1 = new ArrayList<NameValuePair>();
				paramsList1.add(new BasicNameValuePair("action", "queryXml"));
				paramsList1.add(new BasicNameValuePair("tid", tid));
				paramsList1.add(new BasicNameValuePair("sid", sid));
				// The second post goes to a fixed endpoint whatever the argument named. Only tid,
				// sid and the action value make up its body.
				HttpPost httpRequest1 = new HttpPost("https://www.12366.cn/etax/bizfront/rejoinQuery.do");
				//之后finally中中止的是第二个请求
				httpRequest = httpRequest1;
				httpRequest1.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36");
				httpRequest1.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
				httpRequest1.setHeader("Accept","text/plain;charset=UTF-8");
				httpRequest1.setEntity(new UrlEncodedFormEntity(paramsList1, "UTF-8"));
				myCookies=new MyHttpCookies(context);
				if(myCookies.getuCookie()!=null)
					httpClient.setCookieStore(myCookies.getuCookie());
				HttpResponse secondhttpResponse = httpClient.execute(httpRequest1);
				if(secondhttpResponse.getStatusLine().getStatusCode() == 200){
					strResult = EntityUtils.toString(secondhttpResponse.getEntity());
					// An empty fpdkxx element means no record was found. The red message tells the
					// user to check the invoice at a tax service hall.
					strResult=parseXml(strResult, "fpdkxx");
					if(strResult.equals(""))
						strResult="<p><font color='red'>未能查询到该发票信息，请您到办税服务厅进一步核对</font></p>";
						
					else{
						StringBuilder sb=new StringBuilder();
						
						// The fields below are read from inside the fpdk element rather than from
						// the whole reply.
						strResult=parseXml(strResult, "fpdk");
						String o_fp_dm=parseXml(strResult, "fp_dm");
						String o_fphm=parseXml(strResult, "fphm");
						String o_fpmc=parseXml(strResult, "fpmc");
						String o_kjxm=parseXml(strResult, "kjxm");
						String o_fkfmc=parseXml(strResult, "fkfmc");
						String o_skfmc=parseXml(strResult, "skfmc");
						String o_kjrq=parseXml(strResult, "kjrq");
						String o_je=parseXml(strResult, "jemxhj");
						// A mismatch is flagged only when code and number equal the record but the
						// amount text differs. The comparison is exact text, so 100 against 100.00
						// counts as a mismatch. If code or number differ, the record is still
						// shown.
						if(fpdm.equals(o_fp_dm)&&fphm.equals(o_fphm)&&!kpje.equals(o_je))
							sb.append("<p><font color='red'>该发票信息与系统记录数据不一致，请您到办税服务厅进一步核对</font></p>");
						else{
							sb.append("<p>发票代码:"+o_fp_dm+"</p>");
							sb.append("<p>发票号码:"+o_fphm+"</p>");
							sb.append("<p>发票名称:"+o_fpmc+"</p>");
							sb.append("<p>开具项目:"+o_kjxm+"</p>");
							sb.append("<p>付款方:"+o_fkfmc+"</p>");
							sb.append("<p>收款方:"+o_skfmc+"</p>");
							sb.append("<p>开具日期:"+o_kjrq+"</p>");
							sb.append("<p>开具金额:"+o_je+"</p>");
						}
						strResult=sb.toString();
					}
					// Cookies are saved again after the second reply, whether or not a record was
					// found.
					myCookies.setuCookie(httpClient.getCookieStore());
				}
				else
					strResult = "Error Response: "+ secondhttpResponse.getStatusLine().toString();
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
			// Aborts whichever request httpRequest points to and calls shutDownClient on every
			// path, including after a caught exception.
			httpRequest.abort();
			shutDownClient();
		}
		return strResult;
	}

}
