/*
 * Queries one invoice against one of two tax-service endpoints and turns the JSON reply into HTML
 * paragraphs for display. Query picks the path by the first character of invoiceType. Both paths
 * take a url shaped like endpoint|k=v&k=v, copy the stored cookies from MyHttpCookies into the
 * request, post it with the inherited httpClient and leave the outcome in the inherited strResult
 * field. GetLocalTax needs two posts in order on one HttpPost, and only the second reply is
 * parsed, by loadDinge. Inside the two query methods any exception yields an empty string, and
 * every path ends by aborting the request and calling shutDownClient.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 河南发票查询
 */
public class HeNan extends HttpClients implements ICustomQuery {

	/**
	 * Only forwards the activity to HttpClients; the context, httpClient and strResult used below
	 * are not declared in this class.
	 */
	public HeNan(Activity act) {
		super(act);
	}
	
	@Override
	public String Query(String url,String invoiceType) {
		String ret;
		// Any invoiceType starting with 1 goes to GetNationTax and everything else, including an
		// empty string, goes to GetLocalTax; a null invoiceType throws here.
		if (invoiceType.startsWith("1"))	//国税
			ret = GetNationTax(url);
		else							//地税
			ret = GetLocalTax(url);
		return ret;
	}

	
	private String GetNationTax(String url){
		// For "E|a=1&b=", urlarray[0] is "E" and params is ["a=1","b="]. A url without '|' throws
		// at urlarray[1] before the try, so that error reaches the caller instead of becoming an
		// empty string.
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		// These headers make the post look like a browser XHR from the query page, with Host and
		// Referer fixed to that site whatever endpoint urlarray[0] names.
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer","http://bsfwt.12366.ha.cn/bsfwt/wsbsfwt/sscx/fpzwcx/fpzwcx.html");
		httpRequest.setHeader("Host", "bsfwt.12366.ha.cn");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection","keep-alive");
		httpRequest.setHeader("X-Requested-With","XMLHttpRequest");  
		try {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			for(int i =0;i<params.length;i++){
				// Each pair is split on '='. "k=" gives one element, so its value stays empty, and
				// "k=a=b" keeps only "a". Pair order is kept, and the action lookup below relies
				// on it.
				String[] p = params[i].split("\\=");
				String key=p[0];
				String value="";
				if(p.length>1){
					value=p[1];
				}
				paramsList.add(new BasicNameValuePair(key, value));
			}
			// The first pair's value picks the reply layout below, so the caller must put the
			// action parameter first.
			String action = paramsList.get(0).getValue();
			// 添加请求参数到请求对象
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
			// 发送请求并等待响应
			MyHttpCookies myCookies = new MyHttpCookies(context);
			// Stored cookies are installed in the client and also copied into an explicit Cookie
			// header, so a=1 and b=2 become "a=1;b=2;". When nothing is stored, the client keeps
			// whatever cookie store it already has.
			CookieStore cs = myCookies.getuCookie();
			if(cs!=null){
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList = cs.getCookies();
				String cookie="";
				for (Cookie c : cookieList) {
					cookie +=c.getName()+"="+c.getValue()+";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出响应字串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// getString throws if code or msg is missing, which lands in the generic catch and
				// returns an empty string; data is optional.
				JSONObject jsonObject = new JSONObject(strResult);
				String code = jsonObject.getString("code");
				String msg = jsonObject.getString("msg");
				JSONObject data = jsonObject.optJSONObject("data");
				StringBuilder sb=new StringBuilder();
				// Code "0" with no data gives an empty result, and any other code returns the
				// server's msg unchanged.
				if(code.equals("0")){
					if(data!=null){
						JSONArray rtn = data.getJSONArray("rtn");
						// For getFpzw_JDFPMX the first rtn row supplies the header fields and
						// every row, the first included, adds a line item. Other actions show only
						// the first row's header. An empty rtn throws at getJSONObject(0) and the
						// method returns an empty string.
						if(action.equals("getFpzw_JDFPMX")){
							JSONObject header = rtn.getJSONObject(0);
							sb.append("<p>发票代码:"+header.getString("FPDM")+"</p>");
							sb.append("<p>发票号码:"+header.getString("FPHM")+"</p>");
							sb.append("<p>开票日期:"+header.getString("KPRQ")+"</p>");
                            sb.append("<p>合计金额:"+header.getString("FPJE")+"</p>");
                            sb.append("<p>发票状态:"+header.getString("FPZT_MC")+"</p>");
                            sb.append("<p>领购纳税人识别号:"+header.getString("NSRSBH")+"</p>");
                            sb.append("<p>购货方纳税人名称:"+header.getString("GHF_NSRMC")+"</p>");
                            sb.append("<p>税务机关代码:"+header.getString("NSR_SWJG_DM")+"</p>");
                            sb.append("<p>品名--------数量--------单价--------金额</p>");
                            for (int j = 0; j <rtn.length(); j++) {
                                sb.append("<p>"+rtn.getJSONObject(j).getString("SPMC")+"-----"+rtn.getJSONObject(j).getString("SPSL")+"-----"
                                +rtn.getJSONObject(j).getString("SPDJ")+"-----"+rtn.getJSONObject(j).getString("SPJE")+"</p>");
                            }
						}else{
							JSONObject header = rtn.getJSONObject(0);
							sb.append("<p>发票代码:"+header.getString("FP_DM")+"</p>");
							sb.append("<p>发票名称:"+header.getString("FPZL_MC")+"</p>");
							sb.append("<p>领购纳税人识别号:"+header.getString("NSRSBH")+"</p>");
							sb.append("<p>领购纳税人名称:"+header.getString("NSRMC")+"</p>");
							sb.append("<p>发票状态:"+header.getString("NSRZT_MC")+"</p>");
						}
					}
				}else{
					sb.append(msg);
				}
				strResult = sb.toString();
				// Cookies are saved back only after a 200 reply that parsed, so a failed attempt
				// leaves the stored session as it was.
				myCookies.setuCookie(httpClient.getCookieStore());
			} else {
				// A non-200 status is reported as text rather than as an empty string, so callers
				// can tell it apart from an exception.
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
			// The finally block also runs after success, so every query ends with the client shut
			// down.
			httpRequest.abort();
			shutDownClient();
		}
		return strResult;
	}
	
	private String GetLocalTax(String url){
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.setHeader("Referer","http://wsdt.ha-l-tax.gov.cn/sword?ctrl=WwSscxFpzwcxCtrl_init");
		httpRequest.setHeader("Host", "wsdt.ha-l-tax.gov.cn");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection","keep-alive");
		try {
			// Values are taken by position, not by key. params[0] to [2] are type, code and
			// number, and the type decides what follows: type 1 reads mm then yzm, type 2 reads je
			// then yzm, and any other type reads je, mm, yzm. A pair with an empty value splits to
			// one element, so [1] throws and the query returns an empty string.
			String fplx =params[0].split("\\=")[1];
			String fpdm =params[1].split("\\=")[1];
			String fphm =params[2].split("\\=")[1];
			String je="";
			String mm="";
			String yzm="";
			if(fplx.equals("1")){
				mm = params[3].split("\\=")[1];
				yzm = params[4].split("\\=")[1];
			}else if(fplx.equals("2")){
				je = params[3].split("\\=")[1];
				yzm = params[4].split("\\=")[1];
			}else{
				je = params[3].split("\\=")[1];
				mm = params[4].split("\\=")[1];
				yzm = params[5].split("\\=")[1];
			}
			// The first post sends a JSON document as the single form field postData, carrying
			// code, number and the check code to WwSscxFpzwcxCtrl_queryFplx.
			String postData ="{\"tid\":\"\",\"ctrl\":\"WwSscxFpzwcxCtrl_queryFplx?sDate=1445482333683\",\"page\":\"\",\"data\":[{\"name\":\"fpdm\",\"value\":\""
					+fpdm+"\",\"sword\":\"attr\"},{\"name\":\"fphm\",\"value\":\""+fphm+"\",\"sword\":\"attr\"},{\"name\""+
					":\"validateCode\",\"value\":\""+yzm+"\",\"sword\":\"attr\"}],\"bindParam\":true}";
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("postData", postData));
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
			// 发送请求并等待响应
			CookieStore cs = new MyHttpCookies(context).getuCookie();
			if(cs!=null){
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList = cs.getCookies();
				String cookie="";
				for (Cookie c : cookieList) {
					cookie +=c.getName()+"="+c.getValue()+";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出响应字串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// The second post goes to queryFpxx and replaces the check code with mm, je or
				// both, following the same fplx split used when reading params.
				String secondPostData ="" ;
				if(fplx.equals("1")){
					secondPostData = "{"+
							"\"tid\":\"\","+
							"\"ctrl\":\"WwSscxFpzwcxCtrl_queryFpxx?sDate=1445475020581\","+
							"\"page\":\"\","+
							"\"data\":[{\"name\":\"fpdm\",\"value\":\"" +fpdm+"\",\"sword\":\"attr\"}," +
							"{\"name\":\"fphm\",\"value\":\""+fphm+"\",\"sword\":\"attr\"}," +
									"{\"name\":\"mm\",\"value\":\""+mm+"\",\"sword\":\"attr\"}]," +
									"\"bindParam\":true }";
				}else if(fplx.equals("2")){
					secondPostData = "{"+
							"\"tid\":\"\","+
							"\"ctrl\":\"WwSscxFpzwcxCtrl_queryFpxx?sDate=1445475020581\","+
							"\"page\":\"\","+
							"\"data\":[{\"name\":\"fpdm\",\"value\":\"" +fpdm+"\",\"sword\":\"attr\"}," +
							"{\"name\":\"fphm\",\"value\":\""+fphm+"\",\"sword\":\"attr\"}," +
									"{\"name\":\"je\",\"value\":\""+je+"\",\"sword\":\"attr\"}]," +
									"\"bindParam\":true }";
				}else{
					secondPostData = "{"+
							"\"tid\":\"\","+
							"\"ctrl\":\"WwSscxFpzwcxCtrl_queryFpxx?sDate=1445475020581\","+
							"\"page\":\"\","+
							"\"data\":[{\"name\":\"fpdm\",\"value\":\"" +fpdm+"\",\"sword\":\"attr\"}," +
							"{\"name\":\"fphm\",\"value\":\""+fphm+"\",\"sword\":\"attr\"}," +
									"{\"name\":\"je\",\"value\":\""+je+"\",\"sword\":\"attr\"}," +
									"{\"name\":\"mm\",\"value\":\""+mm+"\",\"sword\":\"attr\"}]," +
									"\"bindParam\":true }";
				}
				List<NameValuePair> secondParams = new ArrayList<NameValuePair>();  
				secondParams.add(new BasicNameValuePair("postData", secondPostData));  
				// The same HttpPost is reused with a new entity. Cookies are read from storage
				// again and the header is set again before sending.
				httpRequest.setEntity(new UrlEncodedFormEntity(secondParams,"UTF-8"));
				MyHttpCookies myCookies = new MyHttpCookies(context);
				CookieStore secondCookies = myCookies.getuCookie();
				if(secondCookies!=null){
					httpClient.setCookieStore(secondCookies);
					List<Cookie> cookieList = secondCookies.getCookies();
					String cookie="";
					for (Cookie c : cookieList) {
						cookie +=c.getName()+"="+c.getValue()+";";
					}
					httpRequest.setHeader("Cookie", cookie);
				}
				httpResponse = httpClient.execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode() == 200)
				{
					strResult = EntityUtils.toString(httpResponse.getEntity());
					// Only the second reply is parsed. loadDinge returns an empty string on any
					// parse failure, and the cookies are saved after it either way.
					strResult = loadDinge(strResult,fpdm,fphm);
					myCookies.setuCookie(httpClient.getCookieStore());
				}else{
					strResult = "Error Response: "
							+ httpResponse.getStatusLine().toString();
				}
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
	 * Reads data[0].data from the queryFpxx reply, where each field is an object holding a value.
	 * If the value of fpzt is 非正常, only hzxx is shown. Otherwise the summary uses the fpdm and
	 * fphm passed in rather than fields from the reply.
	 */
	private String loadDinge(String strdata,String fpdm,String fphm) {
		String s = "";
		try {
			JSONArray fpxx = new JSONObject(strdata).getJSONArray("data");

			JSONObject fpxxdata = fpxx.getJSONObject(0).getJSONObject("data");
			StringBuilder sb=new StringBuilder();
			if (fpxxdata.getJSONObject("fpzt").getString("value").equals("非正常")) {// 判断发票状态
				sb.append("<p>"+fpxxdata.getJSONObject("hzxx").getString("value")+"</p>");
			} else {
				sb.append("<p>发票种类名称:"+fpxxdata.getJSONObject("fpzlmc").getString("value")+"</p>");
				sb.append("<p>发票代码:"+fpdm+"</p>");
				sb.append("<p>发票号码:"+fphm+"</p>");
				sb.append("<p>收款方名称:"+fpxxdata.getJSONObject("nsrxx").getString("value")+"</p>");
				sb.append("<p>税务机关代码:"+fpxxdata.getJSONObject("sjswjg_dm").getString("value")+"</p>");
				sb.append("<p>开票日期:"+fpxxdata.getJSONObject("kjrq").getString("value")+"</p>");
				sb.append("<p>票面金额:"+fpxxdata.getJSONObject("pmje").getString("value")+"</p>");
				sb.append("<p>发票状态:"+fpxxdata.getJSONObject("fpzt").getString("value")+"</p>");
				sb.append("<p>查询次数:"+fpxxdata.getJSONObject("cxcs").getString("value")+"</p>");
				sb.append("<p>汇总信息:"+fpxxdata.getJSONObject("hzxx").getString("value")+"</p>");
			}
			s = sb.toString();
		} catch (Exception e) {

		}
		// Returns an empty string whenever any key or array element is missing, since the catch
		// above swallows the exception.
		return s;

	}
}
