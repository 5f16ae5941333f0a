/*
 * Runs an invoice lookup against a remote form endpoint and turns the reply into short HTML
 * paragraphs for display. Query picks a branch from the invoice type. GetNationTax splits its
 * "endpoint|form" argument, posts the form with any stored cookies, and hands the reply body to
 * one of four parsers chosen by the fplx form field. The parsers split the body on ';' and map
 * status words to Chinese messages. Results pass through the inherited strResult field, which each
 * step both writes and reads.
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

public class HuNan extends HttpClients implements ICustomQuery {
	public HuNan(Activity act) {
		super(act);
	}

	@Override
	public String Query(String url,String invoiceType) {
		
		// An invoiceType starting with "1" goes to the national branch and any other value to the
		// local one; the returned text is read from strResult, not from the branch's return value.
		if(invoiceType.startsWith("1"))
		{
			GetNationTax(url);
		}
		else
		{
			GetLocalTax(url);
		}
		
		return strResult;
	}
	
	/**
	 * 获取国税发票
	 * @param url url|postdata
	 */
	private String  GetNationTax(String url)
	{
		// The argument joins an endpoint and a form string with '|', e.g.
		// "endpoint|fpdm=123&fplx=3&fphm=" posts fpdm=123 and an empty fphm, then parses the reply
		// with qtptfp; without a '|' this indexing throws outside the try, so the exception
		// reaches Query's caller.
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");
		HttpPost httpRequest = new HttpPost(urlarray[0]);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.setHeader("Accept", "*/*");
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
		httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
		httpRequest.setHeader("Referer", "http://113.240.252.74:99/zwjb/qtptfpcx.jsp");
		httpRequest.setHeader("Host", "113.240.252.74:99");
		// fplx is kept out of the posted form and only picks the reply parser; if the form has no
		// fplx pair it stays empty and the raw body is returned.
		String fplx="";
		try
		{
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			for(int i=0;i<params.length;i++)
			{
				// A pair with no '=' is sent with an empty value, and text after a second '=' is
				// dropped because only p[1] is read.
				String[] p=params[i].split("\\=");
				String key=p[0];
				if(key.equals("fplx"))
				{
					fplx=p[1];
				}
				else
				{
					String value="";
					if(p.length>1)
						value=p[1];
					paramsList.add(new BasicNameValuePair(key, value));
				}
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
			
			// Cookies saved by an earlier successful query are loaded into the client and also
			// sent as an explicit header of name=value; pairs, e.g. "a=1;b=2;".
			MyHttpCookies httpCookies=new MyHttpCookies(context);
			CookieStore cs=httpCookies.getuCookie();
			if(cs!=null)
			{
				httpClient.setCookieStore(cs);
				List<Cookie> cookieList=cs.getCookies();
				String cookie="";
				for(Cookie c:cookieList)
				{
					cookie+=c.getName()+"="+c.getValue()+";";
				}
				httpRequest.setHeader("Cookie", cookie);

			}

			{
				// 读取超时
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
				// Both calls set the same socket read-timeout parameter, so the later 30000 ms
				// value is the one in effect.
				httpClient.getParams().setParameter("http.socket.timeout", 30000);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获得返回的字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				// fplx "1" to "4" select skfp, tydkfp, qtptfp and zzsfp; any other value leaves
				// the unparsed body in strResult.
				if(fplx.equals("1"))
				{
					strResult=skfp(strResult);
				}
				else if(fplx.equals("2"))
				{
					strResult=tydkfp(strResult);
				}
				else if(fplx.equals("3"))
				{
					strResult=qtptfp(strResult);
				}
				else if(fplx.equals("4"))
				{
					strResult=zzsfp(strResult);
				}
				// The cookie store is written back only after a 200 reply, so a failed request
				// keeps the cookies stored before it.
				httpCookies.setuCookie(httpClient.getCookieStore());
			} else {
				// 返回错误信息
				strResult = "Error Response: "
						+ httpResponse.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			strResult="";
			e.printStackTrace();
		} catch (IOException e) {
			strResult="";
			e.printStackTrace();
		} catch (Exception e) {
			// Any failure inside the try, whether in the request or in a parser called from it,
			// leaves strResult as an empty string.
			strResult="";
			e.printStackTrace();
		} finally {
			// Runs on every path, so the client is shut down even after success, once the cookies
			// have already been saved.
			httpRequest.abort();
			// 关闭httpclient
			shutDownClient();
		}
		
		return strResult;
	}
	/**
	 * 获取地税发票
	 */
	private String GetLocalTax(String url)
	{
		String[] urlarray = url.split("\\|");
		String[] params = urlarray[1].split("&");

		
		return strResult;
	}
	
	/**
	 * Reads strResult, which holds the same text as result at the call site: field 2 is the query
	 * count and field 3 the status. E.g. "a;b;5;right" gives the valid-invoice paragraph and a
	 * count of 5, while a reply with fewer than four fields yields only the rate-limit message for
	 * "time" in field 0, and otherwise an empty string.
	 */
	private String skfp(String result)
	{
		String[] arr = strResult.split(";");
		StringBuilder sb = new StringBuilder();
		if (arr.length > 3)
		{ 
		    if (arr[3].equals("right"))
		    {
		        if (arr.length < 7)
		        {
		            sb.append("<p>票面信息正确,可以作为有效凭证</p>");
		        }
		        else
		        {
		            // This form reads indexes 4 to 6, so it is used only when the reply has at least seven fields.
		            sb.append("<p>票面信息正确,可以作为有效凭证<br>" + arr[6] + "于" + arr[4] + "在" + arr[5] + "领取</p>");
		        }
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("wrong") || arr[3].equals("findn"))
		    {
		        sb.append("票面信息有误，不得作为有效凭证</p>");
		        sb.append("该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("82001722"))
		    {
		        sb.append("<p>税控机解码错误，不得作为有效凭证</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }

		    if (arr[3].equals("dh"))
		    {
		        sb.append("<p>该税控机或税控码已被盗或损毁,当前发票开具日期晚于被盗或损毁日期,发票无效,不得作为有效凭证</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("False"))
		    {
		        sb.append("<p>密码校验未通过，不得作为有效凭证</p>");
		    }
		    // A status outside the known set adds the service-error message; "time" is in the set,
		    // so with four or more fields it produces no text.
		    if (!(arr.length >= 4 && (arr[3].equals("time") || arr[3].equals("right") || arr[3].equals("wrong") || arr[3].equals("82001722") || arr[3].equals("False") || arr[3].equals("findn") || arr[3].equals("dh"))))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }
		}
		else if (arr[0].equals("time"))
		{
		    sb.append("<p>操作过于频繁,请等待10秒再查询</p>");
		}
		return sb.toString();
	}

	/**
	 * Uses the same count and status positions as skfp; short replies are checked only for
	 * "Exception" or "time" in field 0, and an unknown status gives an empty string.
	 */
	private String tydkfp(String result)
	{
		String[] arr = strResult.split(";");
		StringBuilder sb = new StringBuilder();
		if (arr.length > 3)
		{
		    if (arr[3].equals("right"))
		    {
		        sb.append("<p>票面信息正确");
		        sb.append("<p>该票已被查询" + arr[2] + "次");
		    }
		    if (arr[3].equals("wrong"))
		    {
		        sb.append("<p>票面信息有误，不得作为有效凭证</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("findn"))
		    {
		        sb.append("<p>未查询到该票信息</p>");
		    }
		    if (arr[3].equals("obsolete"))
		    {
		        sb.append("<p>该票已作废,不得作为有效凭证</p>");
		    }
		    if (arr[3].equals("Exception"))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }
		}
		else
		{
		    if (arr[0].equals("Exception"))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }
		    if (arr[0].equals("time"))
		    {
		        sb.append("<p>操作过于频繁,请等待10秒再查询</p>");
		    }
		}
		return sb.toString();
	}

	/**
	 * Uses its own layout: field 0 is the count, field 1 the status, fields 2 and 3 the selling
	 * tax office and the user, and fields 4 and 5 a date and a result or reason. For "right",
	 * field 6 equal to "false" drops the check line.
	 */
	private String qtptfp(String result)
	{
		String[] arr = strResult.split(";");
		StringBuilder sb = new StringBuilder();
		if (arr.length > 3)
		{ 
		    if (arr[1].equals("right"))
		    {
		        if (arr[6].equals("false"))
		        {
		            sb.append("<p>本张发票为税务机关" + arr[2] + "发售给" + arr[3] + "使用</p>");
		            sb.append("<p>该票已被查询" + arr[0] + "次</p>");
		        }
		        else
		        {
		            sb.append("<p>本张发票" + arr[4] + "正常验旧<br>验旧结果为正常填开</p>");
		            sb.append("<p>本张发票为税务机关" + arr[2] + "发售给" + arr[3] + "使用</p>");
		            sb.append("<p>该票已被查询" + arr[0] + "次</p>");
		        }
		    }
		    if (arr[1].equals("check"))
		    {
		        sb.append("<p>本张发票尚未验旧</p>");
		        sb.append("<p>本张发票为税务机关" + arr[2] + "发售给" + arr[3] + "使用</p>");
		        sb.append("<p>该票已被查询" + arr[0] + "次</p>");
		    }
		    if (arr[1].equals("wrong"))
		    {
		        sb.append("<p>本张发票" + arr[4] + "非正常验旧，不得作为有效凭证<br>验旧结果为" + arr[5] + "</p>");
		        sb.append("<p>本张发票为税务机关" + arr[2] + "发售给" + arr[3] + "使用</p>");
		        sb.append("<p>该票已被查询" + arr[0] + "次</p>");
		    }
		    if (arr[1].equals("destory"))
		    {
		        sb.append("<p>本张发票" + arr[4] + "缴销<br>缴销原因为" + arr[5] + "</p>");
		        sb.append("<p>本张发票为税务机关" + arr[2] + "发售给" + arr[3] + "使用</p>");
		        sb.append("<p>该票已被查询" + arr[0] + "次</p>");
		    }
		}
		else
		{
		    // With three or fewer fields, "findn" in field 1 or field 0 gives the not-found
		    // message; the length check stops a one-field reply from indexing field 1.
		    if (arr.length > 1 && arr[1].equals("findn"))
		    {
		        sb.append("<p>票面信息有误，未查到该票信息，不得作为有效凭证</p>");
		    }
		    if (arr[0].equals("findn"))
		    {
		        sb.append("<p>票面信息有误，未查到该票信息，不得作为有效凭证</p>");
		    }
		    if (arr[0].equals("Exception"))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }

		    if (arr[0].equals("false"))
		    {
		        sb.append("<p>发票密码未通过真实性检查</p>");
		    }
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses the same count and status positions as skfp; "right" also reads fields 4 to 6, and
	 * "ZZS" reports an invoice kind this lookup cannot check.
	 */
	private String zzsfp(String result)
	{
		String[] arr = strResult.split(";");
		StringBuilder sb = new StringBuilder();
		if (arr.length > 3)
		{ 
		    if (arr[3].equals("right"))
		    {
		        sb.append("<p>票面信息正确<br>" + arr[6] + "于" + arr[4] + "在" + arr[5] + "领取</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("wrong"))
		    {
		        sb.append("<p>票面信息有误，不得作为有效凭证</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("obsolete"))
		    {
		        sb.append("<p>该票已作废,不得作为有效凭证</p>");
		        sb.append("<p>该票已被查询" + arr[2] + "次</p>");
		    }
		    if (arr[3].equals("findn"))
		    {
		        sb.append("<p>该票尚未报税(如距开具时间2个月以上,不得作为有效凭证)</p>");
		    }
		    if (arr[3].equals("ZZS"))
		    {
		        sb.append("<p>该票为增殖税专用发票,不能在本系统查询</p>");
		    }
		    if (arr[3].equals("Exception"))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }
		}
		else
		{
		    if (arr[0].equals("Exception"))
		    {
		        sb.append("<p>网络或者服务异常，请稍后再试</p>");
		    }
		    if (arr[0].equals("time"))
		    {
		        sb.append("<p>操作过于频繁,请等待10秒再查询</p>");
		    }
		}
		
		return sb.toString();
	}
}
