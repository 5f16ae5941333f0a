/*
 * Checks regions whose query runs in a WebView. screen opens the check screen, chooses a type, and
 * fills every input row with 1, the captcha with 1234 and the number with NUMBER. After a submit,
 * the tests wait until QRwebView has a WebViewClient that is an inner class of the expected region
 * class and has loaded the expected page. Robolectric does not run those pages, so the tests call
 * the client's callbacks themselves and answer evaluated scripts through the recorded callback.
 * The form type instead loads an asset page into webView with a script bridge.
 */
package com.syrotro.smartinvoice.dao;

import static com.syrotro.smartinvoice.ManualCheckTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.ui.InvoiceTypeinCheckActivity;
import com.syrotro.smartinvoice.ui.InvoiceTypeinResultActivity;
import com.syrotro.smartinvoice.ui.common.WebAppInvoiceCheckInterface;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Region checks driven in a WebView ("source") and the "form" type, followed through the code. */
@RunWith(RobolectricTestRunner.class)
public class WebRegionsTest {
	/**
	 * Typed as the invoice number on every screen; finding it in a script shows the query reached
	 * the page.
	 */
	static final String NUMBER = "00000001";

	/**
	 * Unlike ManualCheckTest.until, this checks before idling, allows 200 rounds of 20 ms (about 4
	 * s) and fails through assertTrue.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		boolean ok = done.getAsBoolean();
		for (int i = 0; i < 200 && !ok; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			ok = done.getAsBoolean();
		}
		assertTrue(ok);
	}

	/** The check screen with the code typed and invoice type `type` chosen; its input fields shown (`label` one of them). */
	static Activity screen(String code, int type, String label) throws Exception {
		Activity a = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class, new Intent().putExtra("checktype", 3))
				.setup().get();
		((EditText) a.findViewById(R.id.et_bill_code)).setText(code);
		Spinner types = a.findViewById(R.id.sp_invoicetype);
		// The spinner must hold the wanted index before the type is chosen.
		until(() -> types.getCount() > type);
		types.setSelection(type);
		ViewGroup params = a.findViewById(R.id.ll_queryparam);
		// The captcha row no longer gone, together with the labelled row present when a label is
		// given, shows that the chosen type is set up.
		until(() -> a.findViewById(R.id.ll_yzm).getVisibility() != View.GONE && (label == null || field(a, label) != null));
		// Every row gets 1 so that no field is empty unless a test clears one afterwards.
		for (int i = 0; i < params.getChildCount(); i++)
			((EditText) ((ViewGroup) params.getChildAt(i)).getChildAt(1)).setText("1");
		((EditText) a.findViewById(R.id.et_bill_authcode)).setText("1234");
		((EditText) a.findViewById(R.id.et_bill_number)).setText(NUMBER);
		return a;
	}

	/** A WebView that keeps every script it is asked to run, not only the last. */
	@Implements(WebView.class)
	public static class ShadowScriptsWebView extends ShadowWebView {
		/**
		 * Static and shared by all tests, so the test that uses it clears it before the step it
		 * checks.
		 */
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calling super keeps ShadowWebView recording the last script and its callback for the
			// other asserts.
			super.evaluateJavascript(script, callback);
		}
	}

	static String resultText(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// Takes the first intent the check screen started and builds the result screen from it.
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		Activity result = Robolectric.buildActivity(InvoiceTypeinResultActivity.class, next[0]).setup().get();
		return ((TextView) result.findViewById(R.id.tv_invoice_hint)).getText().toString();
	}

	@Test
	public void sourceTypesQueryThroughTheirClassInQRwebView() throws Exception {
		// Each row holds the invoice code, the type index, the label of a row to wait for or null,
		// the region class expected to own the WebViewClient, and the page that class must load.
		Object[][] regions = {
			{ "246001670101", 0, "发票密码", HaiNan.class, "http://hainan-ds.example/etax/fpzwcx.jsp" },
			{ "123001670101", 0, null, HeiLongJianGYZM.class, "http://heilongjiang-gs.example/fpcx/ybfpcx.jsp" },
			{ "123001670101", 1, "税控码", HeiLongJiang.class, "http://heilongjiang-gs.example/fpcx/swjgdkcx.jsp" },
			{ "215001670101", 0, null, NeiMengXi.class, "http://www.nmds.gov.cn:9999/fpcx.jsp" },
			{ "115001670101", 0, "发票流水号", NeiMengXiGS.class, "http://neimenggu-gs.example/fpcy/fpcy.jsp" },
			{ "263001670101", 0, "收款方名称", QingHai.class, "http://qinghai-ds.example/fpcy/index.jsp" },
			{ "131001670101", 0, "纳税人识别号", ShangHaiYZM.class, "http://shanghai-gs.example/wsbs/fpcx.jsp" },
			{ "132051670101", 0, "销货方纳税人识别号", SuZhouGS.class, "http://suzhou-gs.example/tax/fpzwcx.jsp" },
			{ "212001670101", 2, "发票校验码", TianJingLocalTax.class,
					"http://tianjin-ds.example/TJTAX_NET/NetLevy/NetQuery/TicketUse/query.jsp" },
			{ "165001670101", 0, "开票金额", XinJiang.class, "http://xinjiang-gs.example/fpcx/fpzwcx.do" },
			{ "265001670101", 0, null, XinJiangDS.class,
					"http://xinjiang-ds.example/wszm/wszmcx.jsp?cxlx=1&fpdm=265001670101&fphm=" + NUMBER } };
		for (Object[] r : regions) {
			Activity a = screen((String) r[0], (Integer) r[1], (String) r[2]);
			WebView wv = a.findViewById(R.id.QRwebView);
			ShadowWebView web = shadowOf(wv);
			a.findViewById(R.id.btn_bill_submit).performClick();
			// getEnclosingClass maps the client, an inner class, to its region class, which shows
			// that the right class took the query.
			until(() -> web.getWebViewClient() != null && web.getWebViewClient().getClass().getEnclosingClass() == r[3]
					&& r[4].equals(web.getLastLoadedUrl()));
			// These three classes are the ones handed an HTTP auth request.
			if (r[3] == SuZhouGS.class || r[3] == TianJingLocalTax.class || r[3] == XinJiang.class) {
				// the site asks for HTTP authentication: there is nothing to give, so the request is cancelled
				boolean[] cancelled = { false };
				web.getWebViewClient().onReceivedHttpAuthRequest(wv, new HttpAuthHandler() {
					@Override
					public void cancel() {
						cancelled[0] = true;
					}
				}, "tax.example", "tax");
				// The class is the assert message, so a failure shows which region broke.
				assertTrue(r[3].toString(), cancelled[0]);
			}
			// Only classes implementing IYZMHandler fill the page by script.
			if (IYZMHandler.class.isAssignableFrom((Class<?>) r[3])) {
				// the captcha page was loaded when the type was chosen; the query fills it in by script
				until(() -> web.getLastEvaluatedJavascript() != null);
				assertTrue(web.getLastEvaluatedJavascript().contains(NUMBER));
			}
			if (r[3] == HaiNan.class) {
				// the page finishes loading, the scripts run, and the page's answer reaches the result screen
				WebViewClient client = web.getWebViewClient();
				// Finishing the page must make the class evaluate the page's own query function.
				client.onPageFinished(wv, (String) r[4]);
				assertEquals("btn_query_click2()", web.getLastEvaluatedJavascript());
				String answer = "发票代码246001670101，收款方名称为海口椰风贸易有限公司";
				// The answer comes back URL-encoded inside JSON quotes, the form
				// evaluateJavascript hands strings in, and it must reach the result screen
				// decoded.
				web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + URLEncoder.encode(answer, "UTF-8") + "\"");
				String text = resultText(a);
				assertTrue(text, text.contains("您查询的发票存在") && text.contains("海口椰风贸易有限公司"));
			}
		}
	}

	@Test
	public void anEmptyFieldStillQueries() throws Exception {
		// label of the field left empty; null: the captcha
		Object[][] regions = {
			{ "123001670101", 0, null, HeiLongJianGYZM.class, "http://heilongjiang-gs.example/fpcx/ybfpcx.jsp" },
			{ "131001670101", 0, null, ShangHaiYZM.class, "http://shanghai-gs.example/wsbs/fpcx.jsp" },
			{ "165001670101", 0, "开票金额", XinJiang.class, "http://xinjiang-gs.example/fpcx/fpzwcx.do" },
			{ "246001670101", 0, "发票密码", HaiNan.class, "http://hainan-ds.example/etax/fpzwcx.jsp" },
			{ "123001670101", 1, "税控码", HeiLongJiang.class, "http://heilongjiang-gs.example/fpcx/swjgdkcx.jsp" },
			{ "115001670101", 0, "发票流水号", NeiMengXiGS.class, "http://neimenggu-gs.example/fpcy/fpcy.jsp" },
			{ "263001670101", 0, "收款方名称", QingHai.class, "http://qinghai-ds.example/fpcy/index.jsp" },
			{ "132051670101", 0, "销货方纳税人识别号", SuZhouGS.class, "http://suzhou-gs.example/tax/fpzwcx.jsp" } };
		for (Object[] r : regions) {
			Activity a = screen((String) r[0], (Integer) r[1], (String) r[2]);
			(r[2] == null ? (EditText) a.findViewById(R.id.et_bill_authcode) : field(a, (String) r[2])).setText("");
			ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.QRwebView));
			// The click must still hand the query to the region class despite the empty value.
			a.findViewById(R.id.btn_bill_submit).performClick();
			// the captcha page is already loaded: its query shows in the script that fills it in
			until(() -> web.getWebViewClient() != null && web.getWebViewClient().getClass().getEnclosingClass() == r[3]
					&& r[4].equals(web.getLastLoadedUrl()) && (r[2] != null
							|| web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains(NUMBER)));
		}
	}

	@Test
	@Config(shadows = ShadowScriptsWebView.class)
	public void valuesWithQuotesReachThePageAsOneString() throws Exception {
		// Each row holds the code, the type index, the label, a value containing a single quote,
		// the class, and the page.
		Object[][] regions = {
			{ "212001670101", 2, "发票校验码", "12'34", TianJingLocalTax.class,
					"http://tianjin-ds.example/TJTAX_NET/NetLevy/NetQuery/TicketUse/query.jsp" },
			{ "165001670101", 0, "开票金额", "1'170.00", XinJiang.class, "http://xinjiang-gs.example/fpcx/fpzwcx.do" } };
		for (Object[] r : regions) {
			Activity a = screen((String) r[0], (Integer) r[1], (String) r[2]);
			field(a, (String) r[2]).setText((String) r[3]);
			WebView wv = a.findViewById(R.id.QRwebView);
			ShadowWebView web = shadowOf(wv);
			a.findViewById(R.id.btn_bill_submit).performClick();
			until(() -> web.getWebViewClient() != null && web.getWebViewClient().getClass().getEnclosingClass() == r[4]
					&& r[5].equals(web.getLastLoadedUrl()));
			// Cleared so that only scripts from the page-finished step below are searched.
			ShadowScriptsWebView.scripts.clear();
			web.getWebViewClient().onPageFinished(wv, (String) r[5]);
			// JSONObject.quote wraps the value in double quotes and leaves the single quote as it
			// is, so 12'34 becomes "12'34". A script must end by passing that whole literal as the
			// value.
			String quoted = JSONObject.quote((String) r[3]);
			assertTrue(ShadowScriptsWebView.scripts.toString(),
					ShadowScriptsWebView.scripts.stream().anyMatch(js -> js.endsWith("('value'," + quoted + ")")));
		}
	}

	@Test
	public void heiLongJiangCaptchaShownAgainAfterAQuery() throws Exception {
		Activity a = screen("123001670101", 0, null);
		WebView wv = a.findViewById(R.id.QRwebView);
		ShadowWebView web = shadowOf(wv);
		String url = "http://heilongjiang-gs.example/fpcx/ybfpcx.jsp";
		// The class is used directly with the screen's activity, and its result callback fails the
		// test if any result is read.
		HeiLongJianGYZM yzm = new HeiLongJianGYZM(a);
		yzm.Query(url + "|fpdm=123001670101&fphm=" + NUMBER + "&yzm=1234", "1230001", result -> fail(result));
		// DisplayYZM then reloads the page to show a captcha.
		yzm.DisplayYZM(url, "1230001");
		// the page loads anew with its captcha image: the captcha is pinned, no query result is read
		web.getWebViewClient().onLoadResource(wv, "http://heilongjiang-gs.example/fpcx/YbImage.do?dt=1");
		web.getWebViewClient().onPageFinished(wv, url);
		assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("showYzmCode();"));
	}

	@Test
	public void formTypeLoadsAssetPageWithBridge() throws Exception {
		// The form type uses webView, not QRwebView, and loads its captcha page from the assets.
		Activity a = screen("146001670101", 0, null);
		WebView wv = a.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(wv);
		assertEquals("file:///android_asset/yzm.html", web.getLastLoadedUrl());
		// Opening the asset shows the page exists in the app's assets.
		a.getAssets().open("yzm.html").close();
		assertTrue(web.getJavascriptInterface("InvoiceCheck") instanceof WebAppInvoiceCheckInterface);
		// Once the page finishes, the screen passes the type's captcha url to chageCode.
		web.getWebViewClient().onPageFinished(wv, "file:///android_asset/yzm.html");
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:chageCode('http://hainan-gs.example/fpcx/yzm.jsp?r="));

		a.findViewById(R.id.btn_bill_submit).performClick();
		// The submit calls chaxun with the validate url, '|' and the joined parameters, the
		// captcha included.
		until(() -> web.getLastLoadedUrl().startsWith("javascript:chaxun("));
		assertEquals("javascript:chaxun('http://hainan-gs.example/fpcx/fpcx.do|fpdm=146001670101&fphm=" + NUMBER
				+ "&yzm=1234')", web.getLastLoadedUrl());
		// the site's answer page starts without the bridge, then finishes: the screen reads its result element
		web.getWebViewClient().onPageStarted(wv, "http://hainan-gs.example/fpcx/fpcx.do", null);
		assertNull(web.getJavascriptInterface("InvoiceCheck"));
		web.getWebViewClient().onPageFinished(wv, "http://hainan-gs.example/fpcx/fpcx.do");
		assertEquals("document.getElementById('result').innerText", web.getLastEvaluatedJavascript());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"该发票号码不存在\"");
		// The site's not-exists text comes out here under the wrong-conditions heading.
		assertTrue(resultText(a).contains("您查询的条件有误"));

		// Type 1, with an amount row, loads submit.html instead, and that page finishing calls
		// getcookie with the city's index page.
		Activity quota = screen("146001670101", 1, "开票金额");
		WebView qv = quota.findViewById(R.id.webView);
		assertEquals("file:///android_asset/submit.html", shadowOf(qv).getLastLoadedUrl());
		quota.getAssets().open("submit.html").close();
		shadowOf(qv).getWebViewClient().onPageFinished(qv, "file:///android_asset/submit.html");
		assertEquals("javascript:getcookie('http://hainan-gs.example/fpcx/index.jsp')", shadowOf(qv).getLastLoadedUrl());
	}
}
