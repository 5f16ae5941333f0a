package com.syrotro.smartinvoice.dao;

import android.app.Activity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HeBei extends HttpClients implements ICustomQuery {

	public HeBei(Activity act) {
		super(act);
	}

	@Override
	public String Query(String url, String invoiceType) {
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		httpRequest.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "text/plain; charset=UTF-8");
		httpRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpRequest.setHeader("Referer", "http://121.28.0.35:7008/fpxx/fpxxcx.jsp");
		httpRequest.setHeader("Host", "121.28.0.35:7008");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Connection", "keep-alive");
		try {
			// Each value is the piece after the first '=', so "t=1" gives "1"; any exception in
			// this block makes Query return an empty string.
			String queryType = params[0].split("\\=")[1];
			String FPDM = params[1].split("\\=")[1];
			String FPHM = params[2].split("\\=")[1];
			String CXMorDWMCorFWM = params[3].split("\\=")[1];
			String YZM = params[4].split("\\=")[1];
			MyHttpCookies myCookies = new MyHttpCookies(context);
			// The httpSessionId line below takes the value of the first cookie in this store.
			CookieStore cs = myCookies.getuCookie();

			String data = "";
			// Each kind calls a different remote method with its own JSON layout: kind 1 sends the
			// third value as dwmc, kind 2 as fpcxm, kind 3 as fpfwm with the number under
			// fphm_fwm_mxcx. The JSON is URL-encoded after "string:".
			if (queryType.equals("1")) {
				String jsondata = "{\"fpdm\":\"" + FPDM + "\", \"fphm\":\"" + FPHM + "\", \"dwmc\":\""
						+ CXMorDWMCorFWM + "\", \"fpcxm\":\"\",'yzm':\"" + YZM + "\"}";
				
				data = "callCount=1\n" + "page=/fpxx/fpxxcx.jsp\n" + "httpSessionId="
						+ cs.getCookies().get(0).getValue() + "\n" + "scriptSessionId=999BDCCDB1B7165AF85F89B3A2D3F5AC712\n"
						+ "c0-scriptName=FpZwDwr\n" + "c0-methodName=queryFpZwCx\n" + "c0-id=0\n" + "c0-param0=string:"
						+ URLEncoder.encode(jsondata) + "\n" + "batchId=1";
			} else if (queryType.equals("2")) {
				String jsondata = "{\"fpdm\":\"\",\"fphm\":\"" + FPHM + "\",\"dwmc\":\"\", \"fpcxm\":\""
						+ CXMorDWMCorFWM + "\", \"yzm\":\"" + YZM + "\"}";
				
				data = "callCount=1\n" + "page=/fpxx/fpxxcx.jsp\n" + "httpSessionId="
						+ cs.getCookies().get(0).getValue() + "\n" + "scriptSessionId=999BDCCDB1B7165AF85F89B3A2D3F5AC712\n"
						+ "c0-scriptName=FpZwDwr\n" + "c0-methodName=queryFpZwCxCxm\n" + "c0-id=0\n" + "c0-param0=string:"
						+ URLEncoder.encode(jsondata) + "\n" + "batchId=1";
				
			} else if (queryType.equals("3")) {
				String jsondata = "{\"fpdm\":\"\",\"fphm_fwm_mxcx\":\"" + FPHM + "\",\"dwmc\":\"\",\"fpfwm\":\"" + CXMorDWMCorFWM
						+ "\",\"yzm\":\"" + YZM + "\"}";
				
				data = "callCount=1\n" + "page=/fpxx/fpxxcx.jsp\n" + "httpSessionId="
						+ cs.getCookies().get(0).getValue() + "\n" + "scriptSessionId=999BDCCDB1B7165AF85F89B3A2D3F5AC712\n"
						+ "c0-scriptName=FpZwDwr\n" + "c0-methodName=queryFpZwCxFwm\n" + "c0-id=0\n" + "c0-param0=string:"
						+ URLEncoder.encode(jsondata) + "\n" + "batchId=1";
			}
			
			httpRequest.setEntity(new StringEntity(data));
			// The store goes to the client and is also flattened into one Cookie header, e.g. two
			// cookies a=1 and b=2 give "a=1;b=2;".
			if (cs != null) {
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList = cs.getCookies();
				String cookie = "";

				for (Cookie c : cookieList) {
					cookie += c.getName() + "=" + c.getValue() + ";";
				}
				httpRequest.setHeader("Cookie", cookie);
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only a 200 reply is parsed and has its cookies saved back for later queries; any
			// other status returns the status line as text.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				strResult = this.ParseResult(strResult);
				myCookies.setuCookie(httpClient.getCookieStore());
			} else {
				strResult = "Error Response: " + httpResponse.getStatusLine().toString();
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
			// Runs on success and failure alike, so the client is shut down after every call.
			httpRequest.abort();
			shutDownClient();
		}
		return strResult;
	}
	
	/**
	 * Each ';'-separated statement adds one paragraph per listed key it contains, in this fixed
	 * order; a statement with none of the keys adds nothing.
	 */
	private String ParseResult(String strdata) {
		String[] strArray = strdata.split(";");
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < strArray.length; i++) {
			sb.append(this.GetBuildString(".dwmc", "收款单位", strArray[i]));
			sb.append(this.GetBuildString(".fkdwmc", "付款单位名称",strArray[i]));
			sb.append(this.GetBuildString(".fkdwsbh", "付款单位识别号",strArray[i]));
			sb.append(this.GetBuildString(".fpNum", "查询次数",strArray[i]));
			sb.append(this.GetBuildString(".fpdm", "发票代码",strArray[i]));
			sb.append(this.GetBuildString(".fphm", "发票号码",strArray[i]));			
			sb.append(this.GetBuildString(".fpmc", "发票名称",strArray[i]));
			sb.append(this.GetBuildString(".je", "开票金额",strArray[i]));
			sb.append(this.GetBuildString(".kprq", "开票日期",strArray[i]));
			sb.append(this.GetBuildString(".swjgmc", "主管税务机关",strArray[i]));
			sb.append(this.GetBuildString(".zfbz", "发票状态",strArray[i]));
		}
		
		return sb.toString();
	}
	
	/**
	 * The value is the text between the first and second '=' with quotes removed, e.g.
	 * s0.je="12.50" gives "<p>开票金额:12.50</p>". For .zfbz, "Y" becomes 作废 and any other value 正常;
	 * "null" or an empty value gives "".
	 */
	private String GetBuildString(String key, String itemName, String itemStr) {
		String result="";
		if (itemStr.contains(key)) {
			String[] value = itemStr.split("=");
			if (value.length > 1) {
				String val = unicode2String(value[1].replace("\"", ""));
				if(key.equals(".zfbz")){
					if(val.equals("Y")){
						val= "作废";
					} else {
						val = "正常";
					}
				}
				if (!val.equals("null") && !val.equals("")) {
					result = "<p>" + itemName + ":" + val + "</p>";
				}
			}
		}
		return result;
	}
	
	
	public static String unicode2String(String unicode) {
		StringBuffer string = new StringBuffer();
		String[] hex = unicode.split("\\\\u");
		
		if(hex.length > 1){
			string.append(hex[0]);
			for (int i = 1; i < hex.length; i++) {
				
				// 转换出每一个代码点
				int data = Integer.parseInt(hex[i].substring(0, 4), 16);
				
				// 追加成string
				string.append((char) data);
				string.append(hex[i].substring(4));
			}
			unicode = string.toString();
		}
		
		return unicode;
	}
	
	/**
	 * Reinterprets the string's ISO-8859-1 bytes as GBK; if a charset is unsupported the input is
	 * returned unchanged.
	 */
	private String toGBK(String unicodeStr){
		String s;
		try {
			s = new String(unicodeStr.getBytes("ISO8859-1"), "GBK");
		} catch (UnsupportedEncodingException e) {
			s = unicodeStr;
		}
		return s;
	}

}
