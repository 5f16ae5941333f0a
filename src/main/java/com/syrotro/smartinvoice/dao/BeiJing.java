/*
 * Builds an invoice-verification GET request from a packed input string, sends it with stored
 * cookies, and turns the XML reply into HTML paragraphs. It also fetches the captcha image that
 * the user types into that input. getYZM loads an index page, requests the image with the stored
 * cookie value in its query string, and saves the cookie store after each 200 response. Query
 * reads that store back, appends the last cookie's value to the query URL, and passes a 200 body
 * to ParseResult. Calling getYZM first is what leaves cookies in the store for Query to read.
 */
package com.syrotro.smartinvoice.dao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class BeiJing extends HttpClients implements ICustomQuery, ICustomYZM {

	public BeiJing(Activity act){
		super(act);
	}
	
	/**
	 * url has the form "endpoint|fplx=N&..."; values are taken by position, not by key, so the
	 * order of the pairs must match the fplx branch. For example
	 * "U|fplx=1&fpdm=A&fphm=B&fpmm=C&valiNum=D" gives
	 * "U?valiNum=D&fpdm=A&fphm=B&sfzh=&fpmm=C&ip=&kpri=&nsr=&cxlx=0&isFrist=1&lastSession=". A
	 * pair with an empty value such as "fpmm=" splits to one element, so [1] throws before any
	 * request is sent; an fplx other than 1, 2 or 3 leaves geturl empty.
	 */
	@Override
	public String Query(String url, String invoiceType) {
		String[] urlarray = url.split("\\|");
		
		String[] params = urlarray[1].split("&");
		String geturl = "";
		
		String fplx =params[0].split("=")[1];
		if(fplx.equals("1")){
			String fpdm = params[1].split("=")[1];
			String fphm = params[2].split("=")[1];
			String fpmm = params[3].split("=")[1];
			String valiNum = params[4].split("=")[1];
			// Type 1 sends only code, number, password and captcha; the remaining fields go out
			// empty with cxlx=0.
			String param = "&ip=&kpri=&nsr=&cxlx=0&isFrist=1&lastSession=";
			geturl = String.format("%s?valiNum=%s&fpdm=%s&fphm=%s&sfzh=&fpmm=%s%s", urlarray[0],valiNum,fpdm,fphm,fpmm,param);

		}else if(fplx.equals("2")){
			String fpdm = params[1].split("=")[1];
			String fphm = params[2].split("=")[1];
			String fpmm = params[3].split("=")[1];
			String jqbh = params[4].split("=")[1];
			String kpri = params[5].split("=")[1];
			String kjje = params[6].split("=")[1];
			String skm = params[7].split("=")[1];
			String valiNum = params[8].split("=")[1];
			// Type 2 reads eight positional values after fplx and is the only branch that sends
			// cxlx=1.
			geturl = String.format("%s?valiNum=%s&fpdm=%s&fphm=%s&sfzh=&fpmm=%s&ip=&kpri=%s&nsr=&jqbh=%s&kjje=%s&skm=%s&cxlx=1&isFrist=1&lastSession=", urlarray[0],valiNum,fpdm,fphm,fpmm,kpri,jqbh,kjje,skm);
			
		}else if(fplx.equals("3")){
			String fpdm = params[1].split("=")[1];
			String fphm = params[2].split("=")[1];//InvoiceNo
			String nsr = params[3].split("=")[1];
			String kpri = params[4].split("=")[1];
			String valiNum = params[5].split("=")[1];
			geturl = String.format("%s?valiNum=%s&fpdm=%s&fphm=%s&sfzh=&fpmm=&ip=&kpri=%s&nsr=%s&jqbh=&kjje=&skm=&cxlx=0&isFrist=1&lastSession=", urlarray[0],valiNum,fpdm,fphm,kpri,nsr);
			
		}
		
		// Every branch ends the URL with "lastSession=", so the cookie value appended below
		// becomes that parameter's value.
		MyHttpCookies cookies = new MyHttpCookies(context);
		CookieStore cookieStore = cookies.getuCookie();
		if(cookieStore != null)
		{
			httpClient.setCookieStore(cookieStore);
			
			List<Cookie> cookieList = cookieStore.getCookies(); 
			List<Cookie> modifiableList = new ArrayList<Cookie>(cookieList);
			Collections.sort(modifiableList, new Comparator<Cookie>() {  
	            @Override  
	            public int compare(Cookie lhs, Cookie rhs) {  
	                return lhs.getName().compareTo(rhs.getName());  
	            }
	        });
			String cookie = "";
			// The loop keeps only the value of the last cookie in the store's own list order; with
			// no cookies the URL gets nothing appended.
			for(Cookie c:cookieList)
            {                    
				cookie =  c.getValue();
            }
			geturl += cookie;
		}
		
		HttpGet httpRequest = new HttpGet(geturl);
		
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 " +
					   "Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		httpRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		
		httpRequest.setHeader("Host", "www.bjtax.gov.cn");
		
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				// The cookie store is saved back only after a 200 response whose body parsed
				// without throwing.
				strResult = EntityUtils.toString(httpResponse.getEntity());
				
				strResult = ParseResult(strResult);
				
				cookies.setuCookie(httpClient.getCookieStore());
			}
			else
			{
				// A non-200 status is returned as text, while any exception, including a failure
				// inside ParseResult, yields an empty string.
				strResult = "Error Response: "+ httpResponse.getStatusLine().toString();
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
		} finally{
			// Runs on success and failure alike, so every call ends by aborting the request and
			// calling shutDownClient.
			httpRequest.abort();
			shutDownClient();
		}
		return strResult;
	}
	
	/**
	 * Expects a root NS element holding N elements keyed by attribute D. Fields are read only when
	 * the YZM node's text is "1"; otherwise a single retry message is returned. A missing node
	 * makes evaluate return null, and the resulting exception propagates to Query, which returns
	 * "".
	 */
	private String ParseResult(String strdata) throws Exception{
		strdata.split(";");
	    
		StringBuffer sb = new StringBuffer(); 
		
	    DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();  
	    dbf.setValidating(false);  
	    // refuse DOCTYPE declarations so the response cannot pull in external entities
	    try {
	    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException e) {
	    	// feature not supported by this parser
	    }
	    DocumentBuilder db=dbf.newDocumentBuilder();  
	    Document doc=db.parse(new InputSource(new StringReader(strdata)));
	    XPathFactory factory=XPathFactory.newInstance();
	    XPath xpath=factory.newXPath();
	    
	    //判断验证码是否正确
	    Node yzm = (Node) xpath.evaluate("/NS/N[@D='YZM']", doc, XPathConstants.NODE);
	    if(yzm.getChildNodes().item(0).getNodeValue().equals("1")){
		    Node fpdm = (Node)xpath.evaluate("/NS/N[@D='FPDM']",doc, XPathConstants.NODE);
			// Each field is appended as its own paragraph only when its node has a child, so an
			// empty element is skipped rather than printed blank.
			if(fpdm.getChildNodes().getLength()>0)
				sb.append("<p>发票代码:"+ fpdm.getChildNodes().item(0).getNodeValue()+"</p>");
			
			Node fphm = (Node)xpath.evaluate("/NS/N[@D='FPHM']",doc, XPathConstants.NODE);
			if(fphm.getChildNodes().getLength()>0)
				sb.append("<p>发票号码:"+ fphm.getChildNodes().item(0).getNodeValue()+"</p>");
			
			Node fpmm = (Node)xpath.evaluate("/NS/N[@D='FPMM']",doc, XPathConstants.NODE);
			if(fpmm.getChildNodes().getLength()>0)
				sb.append("<p>发票密码:"+ fpmm.getChildNodes().item(0).getNodeValue()+"</p>");
			
			Node kpri = (Node)xpath.evaluate("/NS/N[@D='kpri']",doc, XPathConstants.NODE);
			if(kpri.getChildNodes().getLength()>0)
				sb.append("<p>开票日期:"+ kpri.getChildNodes().item(0).getNodeValue()+"</p>");
			
			Node nsr1 = (Node)xpath.evaluate("/NS/N[@D='nsr1']",doc, XPathConstants.NODE);
			if(nsr1.getChildNodes().getLength()>0)
				sb.append("<p>纳税人识别号:"+ nsr1.getChildNodes().item(0).getNodeValue()+"</p>");
			
			Node cxjg = (Node)xpath.evaluate("/NS/N[@D='CXJG']",doc, XPathConstants.NODE);
			if(cxjg.getChildNodes().getLength()>0)
				sb.append("<p>验真结果:"+ cxjg.getChildNodes().item(0).getNodeValue().replace("tz", "").replace("fj", "")  +"</p>");
			
			Node dwmc = (Node)xpath.evaluate("/NS/N[@D='DWMC']",doc, XPathConstants.NODE);
			if(dwmc.getChildNodes().getLength()>0)
				sb.append("<p>购票单位:"+ dwmc.getChildNodes().item(0).getNodeValue()+"</p>");
	    }else{
	    	sb.append("验证码不正确，请重新输入！");
	    }
				
		return sb.toString();
	}
	

	/**
	 * Two requests on the same client: the index page first, then the image. On any failure the
	 * method returns null and leaves an error message in strResult.
	 */
	@Override
	public Bitmap getYZM() {
		Bitmap bitmap = null;
		String url = "http://www.bjtax.gov.cn/ptfp/getVFImage";
		if (url.startsWith("https:"))
			httpClient = wrapClient(httpClient);
		
		HttpGet httpRequest = new HttpGet("http://www.bjtax.gov.cn/ptfp/fpindex.jsp");
		
		 httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " +
					   "(KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36 " +
					   "Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
		 
		try {
			MyHttpCookies cookies = new MyHttpCookies(context);
			CookieStore cookieStore = cookies.getuCookie();
			if(cookieStore!=null) httpClient.setCookieStore(cookies.getuCookie());
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				try{
					// The index page body is discarded; consuming it releases the connection so
					// the same client can execute the image request.
					httpResponse.getEntity().consumeContent();
					cookies = new MyHttpCookies(context);
					cookieStore = cookies.getuCookie();
					if(cookieStore!=null) httpClient.setCookieStore(cookies.getuCookie());
					if(cookieStore != null)
					{
						httpClient.setCookieStore(cookieStore);
						
						List<Cookie> cookieList = cookieStore.getCookies(); 
						List<Cookie> modifiableList = new ArrayList<Cookie>(cookieList);
						Collections.sort(modifiableList, new Comparator<Cookie>() {  
				            @Override  
				            public int compare(Cookie lhs, Cookie rhs) {  
				                return lhs.getName().compareTo(rhs.getName());  
				            }
				        });
						String cookie = "";
						for(Cookie c:cookieList)
		                {                    
							cookie =  c.getValue();
		                }
						// sessionrandom is a fresh Math.random() value; sessionId is the last
						// cookie's value, picked the same way as in Query.
						url += String.format("?sessionrandom=%s&sessionId=%s",Math.random(),cookie);
					}
					httpRequest = new HttpGet(url);
					httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " +
								   "(KHTML, like Gecko) Chrome/39.0.2138.3 Safari/537.36 " +
								   "Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
					// The image request carries a Referer pointing at the index page fetched just
					// before.
					httpRequest.setHeader("Referer", "http://www.bjtax.gov.cn/ptfp/fpindex.jsp");
					httpRequest.setHeader("Host", "www.bjtax.gov.cn");
					
					httpResponse = httpClient.execute(httpRequest);
					
					if(httpResponse.getStatusLine().getStatusCode() == 200)
					{
						byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
						// BitmapFactory.decodeByteArray returns null when the bytes are not a
						// decodable image, so a 200 response can still yield null.
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						cookies.setuCookie(httpClient.getCookieStore());
					}
				}catch(Exception ea){
					// Errors from the image step are caught here, so the cookie store below is
					// still saved.
					strResult = nullToString(ea.getMessage());
					ea.printStackTrace();
				}
				
				cookies.setuCookie(httpClient.getCookieStore());
			}
			else
			{
				strResult = "Error Response: "+ httpResponse.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			strResult = nullToString(e.getMessage());
			e.printStackTrace();
		} finally
		{
			httpRequest.abort();
		}
		return bitmap;
	}
}
