/*
 * Looks up invoices on two tax-office services over HTTP POST and turns each JSON reply into a
 * string of HTML paragraphs. Query picks the path from the invoice type: GetNationTax posts one
 * JSON-wrapped form and formats the reply itself, while GetLocalTax posts plain form fields and
 * hands the reply to one of five load methods chosen by its queryType value. Both paths read the
 * endpoint and the values by position from a single "endpoint|k=v&k=v…" string. Both restore saved
 * cookies before the request and store them again only after a 200 reply. Both share the inherited
 * strResult, httpClient and context, and end every call with abort and shutDownClient.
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
 * 发票查验（国税、地税）
 */
public class ShanXi extends HttpClients implements ICustomQuery {

  /**
   * The activity is handed to HttpClients; the httpClient, context and strResult used below are
   * inherited, not declared in this class.
   */
  public ShanXi(Activity act) {
    super(act);
  }

  @Override
  public String Query(String url, String invoiceType) {
    String result = "";
    // Only the first character of the type decides: "1" or "1x" goes to the national path, while
    // "2", "" or any other start goes to the local path; a null type throws here.
    if (invoiceType.startsWith("1")) {
      result = GetNationTax(url);
    } else {
      result = GetLocalTax(url);
    }
    return result;
  }

  /**
   * 国税
   */
  private String GetNationTax(String url) {
    HttpPost httpRequest = null;
    String[] urlarray = url.split("\\|");
    String[] params = urlarray[1].split("&");
    httpRequest = new HttpPost(urlarray[0]);
    // 设置代理头部信息
    httpRequest
        .setHeader(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
    httpRequest.setHeader("Content-Type",
        "application/x-www-form-urlencoded; charset=UTF-8");
    httpRequest.setHeader("Accept",
        "application/json, text/javascript, */*; q=0.01");
    httpRequest.setHeader("Referer",
        "http://www.sn-n-tax.gov.cn:9006/wlfpcy/wlfp/fpcy_gz/");
    httpRequest.setHeader("Host", "www.sn-n-tax.gov.cn:9006");
    httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
    httpRequest.setHeader("Accept-Language",
        "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
    httpRequest.setHeader("Connection", "keep-alive");
    httpRequest.setHeader("X-Requested-With", "XMLHttpRequest");
    try {
      // 传递的参数
      String FPDM = params[0].split("\\=")[1];
      String FPHM = params[1].split("\\=")[1];
      String CXM = params[2].split("\\=")[1];
      String YZM = params[3].split("\\=")[1];
      // The four values are pasted into the JSON text as they are. Paging is fixed at page 1 with
      // 20 rows.
      String jsonData = "{\"fp_dm\":\"" + FPDM + "\",\"fphm\":\"" + FPHM
          + "\",\"cxh\":\"" + CXM
          + "\",\"ip\":\"203.0.113.23\",\"rand\":\"" + YZM + "\",\"pageNo\""
          + ":1,\"pageSize\":20,\"dealMethod\":\"doService\"}";
      // 请求的参数转换为NameValuePair需要的格式
      List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
      paramsList.add(new BasicNameValuePair("service", "S_WLFPCY"));
      paramsList.add(new BasicNameValuePair("serviceMethod", "doService"));
      // The whole JSON string travels as the value of the single form field "parameters", next to
      // the service and method names.
      paramsList.add(new BasicNameValuePair("parameters", jsonData));
      // 编码的类型
      httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));

      // cookie数据的恢复
      MyHttpCookies cookieHelper = new MyHttpCookies(context);
      // A null store means nothing was saved yet, so the first request goes out without a Cookie
      // header.
      CookieStore cookieStore = cookieHelper.getuCookie();
      if (cookieStore != null) {
        httpClient.setCookieStore(cookieStore);
        List<Cookie> cookieList = cookieStore.getCookies();
        String cookie = "";
        for (int i = 0; i < cookieList.size(); i++) {
          Cookie c = cookieList.get(i);
          // Saved cookies are also copied into an explicit header, each ending in ";". For
          // example, cookies A=1 and B=2 give "A=1;B=2;".
          cookie += c.getName() + "=" + c.getValue() + ";";
        }
        httpRequest.setHeader("Cookie", cookie);
      }

      HttpResponse httpResponse = httpClient.execute(httpRequest);
      // Only status 200 is parsed. Any other status returns its status line after "Error Response:
      // ", for example "Error Response: HTTP/1.1 500 Internal Server Error".
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        strResult = EntityUtils.toString(httpResponse.getEntity());
        // The reply must hold mbvo.data with an XMXX array. A missing key makes getJSONObject,
        // getJSONArray or getString throw JSONException, and the generic catch then returns "".
        JSONObject jsonObject = new JSONObject(strResult);
        JSONObject data = jsonObject.getJSONObject("mbvo")
            .getJSONObject("data");
        JSONArray mxArray = data.getJSONArray("XMXX");
        StringBuilder sb = new StringBuilder();
        sb.append("<p>发票代码:" + data.getString("FP_DM") + "</p>");
        sb.append("<p>发票号码:" + data.getString("FPHM") + "</p>");
        sb.append("<p>行业分类:" + data.getString("HYFL_DM") + "</p>");
        sb.append("<p>开票日期:" + data.getString("KPRQ") + "</p>");
        sb.append("<p>受票方名称:" + data.getString("SPF_MC") + "</p>");
        sb.append("<p>查询号:" + data.getString("CXH") + "</p>");
        // This label is written with no value after it.
        sb.append("<p>纳税人识别号:</p>");
        sb.append("<p>合计金额:" + data.getString("HJJE_XX") + "</p>");
        sb.append("<p>金额大写:" + data.getString("HJJE_DX") + "</p>");
        sb.append("<p>开票单位:" + data.getString("KPF_MC") + "</p>");
        sb.append("<p>电话:" + data.getString("KPF_DZDH") + "</p>");
        sb.append("<p>开票人:" + data.getString("KPR") + "</p>");

        sb.append("<p>项目--------数量--------单价--------金额</p>");
        // Each XMXX entry becomes one line of four fields joined by "-----". An empty array leaves
        // only the header line above.
        for (int j = 0; j < mxArray.length(); j++) {
          sb.append("<p>" + mxArray.getJSONObject(j).getString("XM")
              + "-----" + mxArray.getJSONObject(j).getString("SL")
              + "-----" + mxArray.getJSONObject(j).getString("DJ") + "-----"
              + mxArray.getJSONObject(j).getString("JE") + "</p>");
        }

        strResult = sb.toString();

        // 保存cookie
        cookieHelper.setuCookie(httpClient.getCookieStore());
      } else {
        strResult = "Error Response: "
            + httpResponse.getStatusLine().toString();
      }
    } catch (ClientProtocolException e) {
      // Network, protocol and parse failures all give "", so callers can tell them apart only from
      // the "Error Response" text of a non-200 reply.
      strResult = "";
      e.printStackTrace();
    } catch (IOException e) {
      strResult = "";
      e.printStackTrace();
    } catch (Exception e) {
      strResult = "";
      e.printStackTrace();
    } finally {
      // Runs on success and after every caught exception, so every national query ends with abort
      // and shutDownClient.
      httpRequest.abort();
      shutDownClient();
    }
    return strResult;
  }

  /**
   * 地方税
   */
  private String GetLocalTax(String url) {
    HttpPost httpRequest = null;
    // The same "endpoint|pairs" format is used as on the national path. A missing "|" throws here,
    // outside the try.
    String[] urlarray = url.split("\\|");
    String[] params = urlarray[1].split("&");
    httpRequest = new HttpPost(urlarray[0]);
    // 设置代理头部信息.
    httpRequest
        .setHeader(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 6.1; WOW64) Chrome/39.0.2138.3 Safari/537.36 Mozilla/5.0 (Windows NT 5.1; rv:40.0) Gecko/20100101 Firefox/40.0");
    httpRequest.setHeader("Content-Type",
        "application/x-www-form-urlencoded; charset=UTF-8");
    httpRequest.setHeader("Accept",
        "application/json, text/javascript, */*; q=0.01");
    httpRequest.setHeader("Referer",
        "http://fpcx.xads.gov.cn/sxlt/inv/invqueryinit.do");
    httpRequest.setHeader("Host", "fpcx.xads.gov.cn");
    httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
    httpRequest.setHeader("Accept-Language",
        "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
    httpRequest.setHeader("Connection", "keep-alive");

    try {
      // 传递的参数
      String queryType = params[0].split("\\=")[1];
      String param1 = params[1].split("\\=")[1];
      String JDPH = params[2].split("\\=")[1];
      String CXM = params[3].split("\\=")[1];
      String YZM = params[4].split("\\=")[1];
      // 请求的参数转换为NameValuePair需要的格式
      List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
      paramsList.add(new BasicNameValuePair("paramOne", JDPH));
      paramsList.add(new BasicNameValuePair("paramTwo", CXM));
      paramsList.add(new BasicNameValuePair("securityCode", YZM));
      // queryType is both posted to the server and used below to choose the formatter.
      paramsList.add(new BasicNameValuePair("queryType", queryType));
      // 编码的类型
      httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
      // cookie数据的恢复
      MyHttpCookies cookieHelper = new MyHttpCookies(context);
      CookieStore cookieStore = cookieHelper.getuCookie();
      if (cookieStore != null) {
        httpClient.setCookieStore(cookieStore);
        List<Cookie> cookieList = cookieStore.getCookies();
        String cookie = "";
        for (int i = 0; i < cookieList.size(); i++) {
          Cookie c = cookieList.get(i);
          cookie += c.getName() + "=" + c.getValue() + ";";
        }
        httpRequest.setHeader("Cookie", cookie);
      }

      HttpResponse httpResponse = httpClient.execute(httpRequest);
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        strResult = EntityUtils.toString(httpResponse.getEntity());

        // "1" selects loadDinge, "2" loadDaikai, "3" loadZxfp, "4" loadPlain, and "5" or "6"
        // loadHisinv. Any other value leaves the raw response body as the result.
        if (queryType.equals("1")) {
          strResult = loadDinge(strResult);
        } else if (queryType.equals("2")) {
          strResult = loadDaikai(strResult);
        } else if (queryType.equals("3")) {
          strResult = loadZxfp(strResult);
        } else if (queryType.equals("4")) {
          strResult = loadPlain(strResult);
        } else if (queryType.equals("5")||queryType.equals("6")) {
          strResult = loadHisinv(strResult);
        }

        // 保存cookie
        cookieHelper.setuCookie(httpClient.getCookieStore());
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
   * Reads the mainMap object and builds twelve labelled paragraphs. Any missing key throws inside
   * the try, and the empty catch makes the whole method return "".
   */
  private String loadHisinv(String strdata) {
    String result = "";
    try {
      JSONObject reply = new JSONObject(strdata);
      JSONObject mainmap = reply.getJSONObject("mainMap");
      StringBuilder sb = new StringBuilder();
      // Two spaces stand in when PAYNAME or OPENUSER comes back as an empty string, so those
      // labels still have text after them.
      String payeename="  ";
      String openuser="  ";
      if(mainmap.getString("PAYNAME")!=null&&!"".equals(mainmap.getString("PAYNAME"))){
        payeename=mainmap.getString("PAYNAME");
      }
      if(mainmap.getString("OPENUSER")!=null&&!"".equals(mainmap.getString("OPENUSER"))){
        openuser=mainmap.getString("OPENUSER");
      }

      sb.append("<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>");
      sb.append("<p>发票代码:" + mainmap.getString("INVCODE") + "</p>");
      sb.append("<p>发票号码:" + mainmap.getString("INVNO") + "</p>");
      sb.append("<p>领购单位名称:" + mainmap.getString("SALENAME") + "</p>");
      sb.append("<p>领购单位税务登记证号:" + mainmap.getString("SALEID") + "</p>");
      sb.append("<p>发售税务机关:" + mainmap.getString("SALEDEPT") + "</p>");
      sb.append("<p>领购时间:" + mainmap.getString("SALETIME") + "</p>");
      sb.append("<p>姓名:" + payeename + "</p>");
      sb.append("<p>实收金额:" + mainmap.getString("TOTALAMOUNT")
          + "</p>");
      sb.append("<p>开票人:" + openuser + "</p>");
      sb.append("<p>开票日期:" + mainmap.getString("OPENDATE") + "</p>");
      sb.append("<p>发票状态:" + mainmap.getString("INVOICEOPENSTATUS")
          + "</p>");
      result = sb.toString();

    } catch (Exception e) {

    }
    return result;
  }

  /**
   * Lists only the seven purchase fields of mainMap. On any parse failure it returns "".
   */
  private String loadPlain(String strdata) {
    String result = "";
    try {
      JSONObject reply = new JSONObject(strdata);
      JSONObject mainmap = reply.getJSONObject("mainMap");
      StringBuilder sb = new StringBuilder();
      String SALEID=null;
      // A SALEID that is present is shown after a fixed prefix rather than as the bare value.
      if(mainmap.getString("SALEID")==null){
        SALEID="";
      }else{
        SALEID="尾号："+mainmap.getString("SALEID");
      }
      sb.append("<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>");
      sb.append("<p>发票代码:" + mainmap.getString("INVCODE") + "</p>");
      sb.append("<p>发票号码:" + mainmap.getString("INVNO") + "</p>");
      sb.append("<p>领购单位名称:" + mainmap.getString("SALENAME") + "</p>");
      sb.append("<p>领购单位税务登记证号:" + SALEID + "</p>");
      sb.append("<p>发售税务机关:" + mainmap.getString("SALEDEPT") + "</p>");
      sb.append("<p>领购时间:" + mainmap.getString("SALETIME") + "</p>");

      result = sb.toString();

    } catch (Exception e) {

    }
    return result;
  }

  /**
   * First builds the standard layout, then may replace it completely depending on INVTYPE.
   */
  private String loadZxfp(String strdata) {
    String result = "";
    try {
      JSONObject reply = new JSONObject(strdata);
      JSONObject mainmap = reply.getJSONObject("mainMap");

      // One space is shown when PAYEENAME is an empty string.
      String payeename=" ";
      if(mainmap.getString("PAYEENAME")!=null&&!"".equals(mainmap.getString("PAYEENAME"))){
        payeename=mainmap.getString("PAYEENAME");
      }
      
      StringBuilder sb = new StringBuilder();
      sb.append("<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>");
      sb.append("<p>发票代码:" + mainmap.getString("INVCODE") + "</p>");
      sb.append("<p>发票号码:" + mainmap.getString("INVNO") + "</p>");
      sb.append("<p>领购单位名称:" + mainmap.getString("SALENAME") + "</p>");
      sb.append("<p>领购单位税务登记证号:" + mainmap.getString("SALEID") + "</p>");
      sb.append("<p>发售税务机关:" + mainmap.getString("SALEDEPT") + "</p>");
      sb.append("<p>领购时间:" + mainmap.getString("SALETIME") + "</p>");
      sb.append("<p>收款方名称:" + payeename + "</p>");
      sb.append("<p>票面总金额:" + mainmap.getString("INVSUM") + "</p>");
      sb.append("<p>付款方名称:" + mainmap.getString("PAYERNAME") + "</p>");
      sb.append("<p>行业类型:" + mainmap.getString("ITEMTYPE") + "</p>");
      sb.append("<p>开票项目:" + mainmap.getString("OPENITEM") + "</p>");
      sb.append("<p>开票人:" + mainmap.getString("OPENNAME") + "</p>");
      sb.append("<p>开票日期:" + mainmap.getString("OPENDATE") + "</p>");
      sb.append("<p>发票状态:" + mainmap.getString("INVSTATUS") + "</p>");
      // INVTYPE为5时发票代码与号码合并显示为赋码
      if (mainmap.getString("INVTYPE").equals("5")) {
        // The first builder is thrown away. The new one joins INVCODE and INVNO into one field,
        // for example "1234" and "5678" give "12345678"; every later line matches the standard
        // layout.
        sb = new StringBuilder();
        sb.append("<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>");
        sb.append("<p>发票赋码:"
            + mainmap.getString("INVCODE")
            + mainmap.getString("INVNO")
            + "</p>");
        sb.append("<p>领购单位名称:" + mainmap.getString("SALENAME") + "</p>");
        sb.append("<p>领购单位税务登记证号:" + mainmap.getString("SALEID")
            + "</p>");
        sb.append("<p>发售税务机关:" + mainmap.getString("SALEDEPT") + "</p>");
        sb.append("<p>领购时间:" + mainmap.getString("SALETIME") + "</p>");
        sb.append("<p>收款方名称:" + payeename + "</p>");
        sb.append("<p>票面总金额:" + mainmap.getString("INVSUM") + "</p>");
        sb.append("<p>付款方名称:" + mainmap.getString("PAYERNAME")
            + "</p>");
        sb.append("<p>行业类型:" + mainmap.getString("ITEMTYPE") + "</p>");
        sb.append("<p>开票项目:" + mainmap.getString("OPENITEM") + "</p>");
        sb.append("<p>开票人:" + mainmap.getString("OPENNAME") + "</p>");
        sb.append("<p>开票日期:" + mainmap.getString("OPENDATE") + "</p>");
        sb.append("<p>发票状态:" + mainmap.getString("INVSTATUS") + "</p>");
      }
      result = sb.toString();

    } catch (Exception e) {

    }
    return result;
  }

  /**
   * 定额发票
   */
  private String loadDinge(String strdata) {
    String result = "";
    try {
      JSONObject reply = new JSONObject(strdata);
      JSONObject mainmap = reply.getJSONObject("mainMap");
      String part1 = "<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>";
      String part2 = "<p>发票代码:" + mainmap.getString("INVCODE") + "</p>";
      String part3 = "<p>发票号码:" + mainmap.getString("INVNO") + "</p>";
      String part4 = "<p>领购单位名称:" + mainmap.getString("SALENAME") + "</p>";
      String part5 = "<p>领购单位税务登记证号:" + mainmap.getString("SALEID") + "</p>";
      String part6 = "<p>发售税务机关:" + mainmap.getString("SALEDEPT") + "</p>";
      String part7 = "<p>领购时间:" + mainmap.getString("SALETIME") + "</p>";
      String part8 = "<p>是否布奖:" + mainmap.getString("ISWIND") + "</p>";
      String part9 = "<p>票面金额:" + mainmap.getString("INVSUM") + "</p>";
      String part10 = "<p>布奖金额:" + mainmap.getString("WINDSUM") + "</p>";

      result = part1 + part2 + part3 + part4 + part5 + part6 + part7 + part8
          + part9 + part10;

    } catch (Exception e) {

    }
    return result;
  }

  /**
   * 代开发票
   */
  private String loadDaikai(String strdata) {
    String result = "";
    try {
      JSONObject reply = new JSONObject(strdata);
      JSONObject mainmap = reply.getJSONObject("mainMap");
      String part1 = "<p>发票种类名称:" + mainmap.getString("INVNAME") + "</p>";
      String part2 = "<p>发票代码:" + mainmap.getString("INVCODE") + "</p>";
      String part3 = "<p>发票号码:" + mainmap.getString("INVNO") + "</p>";
      String part4 = "<p>收款方名称:" + mainmap.getString("PAYEENAME") + "</p>";
      String part5 = "<p>收款方登记证号:" + mainmap.getString("PAYEEID") + "</p>";
      String part6 = "<p>付款方名称:" + mainmap.getString("PAYERNAME") + "</p>";
      String part7 = "<p>票面总金额:" + mainmap.getString("INVSUM") + "</p>";
      String part8 = "<p>付款方名称:" + mainmap.getString("PAYERNAME") + "</p>";
      String part9 = "<p>代开税务机关:" + mainmap.getString("SALEDEPT") + "</p>";
      String part10 = "<p>票面金额:" + mainmap.getString("INVSUM") + "</p>";
      String part11 = "<p>纳税金额:" + mainmap.getString("TAXFINAL") + "</p>";
      String part12 = "<p>开票日期:" + mainmap.getString("OPENDATE") + "</p>";
      String part13 = "<p>发票状态:" + mainmap.getString("INVSTATUS") + "</p>";

      result = part1 + part2 + part3 + part4 + part5 + part6 + part7 + part8
          + part9 + part10 + part11 + part12 + part13;

    } catch (Exception e) {

    }
    return result;
  }

}
