/*
 * Client for the account service at the server URL given to the constructor. Each method builds
 * named parameters, calls one accreditService endpoint through the blocking GetSync or PostSync of
 * HttpDaoBase, and returns the server's reply text. Each method catches exceptions and returns the
 * exception message instead, so callers get either response text or an error message as the same
 * String.
 */
package com.syrotro.smartinvoice.dao;

import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.xutils.http.RequestParams;
import com.syrotro.xutils.util.JSONUtil;

import java.net.URLEncoder;

public class HttpUserDao extends HttpDaoBase {

	public HttpUserDao(String serverUrl){
		// Endpoint paths are appended after "/", so serverUrl needs no trailing slash.
		this.baseUri = serverUrl;
	}
	
	private static final String USERSERVICE_ISCONNECT = "accreditService/index";
	private static final String USERSERVICE_LOGIN = "accreditService/login";
	private static final String USERSERVICE_REGISTUSER = "accreditService/regedituser";
	private static final String USERSERVICE_MODIFYSER = "accreditService/modifyuser";
	private static final String USERSERVICE_HASEXPIRED = "accreditService/isExpired";
	private static final String USERSERVICE_GETEXPIRED = "accreditService/GetExpired";
	private static final String USERSERVICE_GETUSERINFO = "accreditService/getUserinfo";
	private static final String USERSERVICE_GETCOMBO = "accreditService/getCombotype";
	

	public boolean isconnect() {
		boolean bconnect = false;
		try {
			String result = GetSync("",USERSERVICE_ISCONNECT);
			// Only an exact "helloservice" body counts as connected. An error message that GetSync
			// returns in place of a body gives false.
			if (result != null && result.equals("helloservice")) {
				bconnect = true;
			}

		} catch (Exception e) {

		}

		return bconnect;
	}
	
	public String invokeUserLogin( String userName, String pw, String serialno, String phonemac, String istrial) {
		String result = "";
		try {
			// String.format with no arguments returns the constant unchanged, because it holds no
			// format specifiers.
			String uri =String.format(USERSERVICE_LOGIN);
			 
			RequestParams params =new RequestParams();
			// Values are URL-encoded with the platform default charset before being added, and
			// istrial is added as given. A null argument makes URLEncoder throw, and the catch
			// turns that into the returned message.
			params.addQueryStringParameter("username", URLEncoder.encode(userName));
			params.addQueryStringParameter("password", URLEncoder.encode(pw));
			params.addQueryStringParameter("serialno", URLEncoder.encode(serialno));
			params.addQueryStringParameter("phonemac", URLEncoder.encode(phonemac));
			params.addQueryStringParameter("istrial", istrial);
			
			result=GetSync(params, uri);
			
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
	

	public String saveLoginUser( UserInfoBean loginBean, boolean isregisted ) {
		String result = "";
		try {
			String uri =USERSERVICE_REGISTUSER;
			// isregisted picks modifyuser for an existing account and regedituser otherwise. The
			// bean is sent as URL-encoded JSON in the "data" body field.
			if (isregisted) {
				uri = USERSERVICE_MODIFYSER;
			}
			
			RequestParams params =new RequestParams();
			params.addBodyParameter("data", URLEncoder.encode(JSONUtil.toJson(loginBean)));
			
			result=PostSync(params, uri);
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
	

	public String isExpired(String serialno, String phonemac, String istrial) {
		String result = "";
		try {
			
			String uri =String.format(USERSERVICE_HASEXPIRED);
			
			RequestParams params =new RequestParams();
			// The serial number is sent under the "username" key.
			params.addQueryStringParameter("username", URLEncoder.encode(serialno));
			params.addQueryStringParameter("phonemac", URLEncoder.encode(phonemac));
			params.addQueryStringParameter("istrial", istrial);
			
			result=GetSync(params, uri);
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
	

	public String GetExpired( String serialno, String phonemac, String istrial ) {
		String result = "";
		try {
			String uri =String.format(USERSERVICE_GETEXPIRED);
			
			RequestParams params =new RequestParams();
			// Same parameters as isExpired, sent to the GetExpired endpoint.
			params.addQueryStringParameter("username", URLEncoder.encode(serialno));
			params.addQueryStringParameter("phonemac", URLEncoder.encode(phonemac));
			params.addQueryStringParameter("istrial", istrial);
			
			result=GetSync(params, uri);
			
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
	
	public String getUserinfo( String username ) {
		String result = "";
		try {
			
			String uri =String.format(USERSERVICE_GETUSERINFO);
			
			RequestParams params =new RequestParams();
			params.addQueryStringParameter("username", URLEncoder.encode(username));
			
			result=GetSync(params, uri);
			
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
	
	//get server combo type
	public String getCombotype() {
		String result = "";
		try {
			String uri =String.format(USERSERVICE_GETCOMBO);
			
			RequestParams params =new RequestParams();
			
			// No parameters are added, so only the endpoint path is requested.
			result=GetSync(params, uri);
			
		} catch (Exception e) {
			String errmsg = e.getMessage();
			result = errmsg ;
		}
		return result;
	}
}
