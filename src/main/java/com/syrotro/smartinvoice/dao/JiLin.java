/*
 * Sends one form POST for an invoice lookup and returns the processed reply. Query unpacks the
 * endpoint and five positional values from url and posts them as a UTF-8 form, along with any
 * cookies saved through MyHttpCookies. On a 200 reply it passes the body through the inherited
 * parseHtml and saves the client's cookies back for the next call. Otherwise it returns an empty
 * string or an "Error Response" line.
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

public class JiLin extends HttpClients implements ICustomQuery {

    public JiLin(Activity act) {
        super(act);
    }

    @Override
    public String Query(String url, String invoiceType) {
        // The expected shape is endpoint|a=v&b=v&c=v&d=v&e=v. These splits run before the try, so
        // a url without "|" throws to the caller.
        String[] urlarray = url.split("\\|");
        String[] params = urlarray[1].split("&");
        HttpPost httpRequest = new HttpPost(urlarray[0]);
// 添加http头信息
        httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        httpRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpRequest.setHeader("Referer", "http://www.jlds.gov.cn:8012/fpzwcx/fpQueryInput12366.jsp");
        httpRequest.setHeader("Host", "www.jlds.gov.cn:8012");
        httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
        httpRequest.setHeader("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
        httpRequest.setHeader("Connection", "keep-alive");

        try {
            // Values are taken by position, not by key name: for "X|a=1&b=2&c=3&d=4&e=5", FP_DCODE
            // is 1 and VALIDATE_CODE is 5. A value holding "=" is cut there. A missing value, or
            // fewer than five segments, lands in the generic catch and returns "".
            String FP_DCODE = params[0].split("\\=")[1];
            String FP_CODE = params[1].split("\\=")[1];
            String FP_PASSWORD = params[2].split("\\=")[1];
            String FP_PAYER_NAME = params[3].split("\\=")[1];
            String VALIDATE_CODE = params[4].split("\\=")[1];
            List< NameValuePair > paramsList = new ArrayList< NameValuePair >();
            paramsList.add(new BasicNameValuePair("FP_CODE", FP_CODE));
            paramsList.add(new BasicNameValuePair("FP_DCODE", FP_DCODE));
            paramsList.add(new BasicNameValuePair("FP_PASSWORD", FP_PASSWORD));
            paramsList.add(new BasicNameValuePair("FP_PAYER_NAME", FP_PAYER_NAME));
            paramsList.add(new BasicNameValuePair("VALIDATE_CODE", VALIDATE_CODE));

            httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
            MyHttpCookies httpCookies = new MyHttpCookies(context);
            // The saved store becomes the client's store and is also copied into an explicit
            // Cookie header as name=value; pairs.
            CookieStore cs = httpCookies.getuCookie();
            if (cs != null) {
                httpClient.setCookieStore(cs);
                List< Cookie > cookieList = cs.getCookies();
                String cookie = "";
                for (Cookie c : cookieList) {
                    cookie += c.getName() + "=" + c.getValue() + ";";
                }
                httpRequest.setHeader("Cookie", cookie);
            }
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                strResult = parseHtml(strResult,"GBK","center");
                // Cookies are saved only after a 200 reply, so a failed call leaves the earlier
                // cookies in place.
                httpCookies.setuCookie(httpClient.getCookieStore());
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
            // Runs on every outcome, after strResult has been set.
            httpRequest.abort();
            this.shutDownClient();
        }
        return strResult;
    }

}
