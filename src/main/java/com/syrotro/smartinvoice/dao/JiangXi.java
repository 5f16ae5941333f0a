/*
 * Posts an invoice lookup chosen by invoiceType and reduces the JSON reply to one message string.
 * Query sends types starting with "1" to GetNationTax and all others, including an empty string,
 * to GetLocalTax. GetLocalTax splits url into an endpoint and key=value pairs, then posts them as
 * a UTF-8 form with any cookies saved through MyHttpCookies. It reads length, flag, msg and
 * results from the reply; failures give "" or an "Error Response" line.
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
import org.json.JSONObject;

public class JiangXi extends  HttpClients implements ICustomQuery {

    public JiangXi(Activity act) {
        super(act);
    }

    @Override
    public String Query(String url, String invoiceType) {
        if (invoiceType.startsWith("1")) {  // 国税
            return GetNationTax(url);
        } else {  // 地税
            return GetLocalTax(url);
        }
    }

    private String GetNationTax(String url) {
        String[] urlarray = url.split("\\|");
        String[] params = urlarray[1].split("&");

        return strResult;
    }

    private String GetLocalTax(String url) {
        // These splits run before the try, so a url without "|" throws to the caller instead of
        // yielding "".
        String[] urlarray = url.split("\\|");
        String[] params = urlarray[1].split("&");
        HttpPost httpRequest = new HttpPost(urlarray[0]);

        httpRequest.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 5.1; rv:41.0) Gecko/20100101 Firefox/41.0");
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpRequest.setHeader("Host", "www.jxds.gov.cn");
        httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
        httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
        httpRequest.setHeader("Connection", "keep-alive");

        try {
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            // Unlike JiLin, key names pass through as given and any number of pairs works: for
            // "X|a=1&b=2" the form is a=1&b=2. A segment without a value throws into the generic
            // catch.
            for(int i=0;i<params.length;i++) {
                String key = params[i].split("\\=")[0];
                String val = params[i].split("\\=")[1];
                paramsList.add(new BasicNameValuePair(key, val));
            }

            httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
            MyHttpCookies httpCookies = new MyHttpCookies(context);
            CookieStore cs = httpCookies.getuCookie();
            if (cs != null) {
                httpClient.setCookieStore(cs);
                List<Cookie> cookieList = cs.getCookies();
                String cookie = "";
                for(Cookie c:cookieList) {
                    cookie += c.getName() + "=" + c.getValue() + ";";
                }
                httpRequest.setHeader("Cookie", cookie);
            }
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                // getString throws when a key is missing, so a non-JSON body, or a reply lacking
                // length, flag or msg, ends in the generic catch with "".
                JSONObject reply = new JSONObject(strResult);
                String length = reply.getString("length");
                String flag = reply.getString("flag");
                // A length of "0" or a "fail" flag returns msg alone. Otherwise msg and results
                // are joined with no separator, so "ok" and "[x]" give "ok[x]".
                if((length != null && length.equals("0")) || (flag != null && flag.equals("fail"))) {
                    strResult = reply.getString("msg");
                } else {
                    strResult = reply.getString("msg") + reply.getString("results");
                }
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
        } finally  {
            // Runs on every outcome, including the exception paths.
            httpRequest.abort();
            this.shutDownClient();
        }

        return strResult;
    }

}
