/*
 * Checks the region query classes BeiJing to HuNan against StubServer in two ways. screen walks
 * the whole check screen through to the result text. Each test then calls its region class's Query
 * directly, passing a url built by url from the newcityjson resource and the city code. type finds
 * an invoice type in that resource by id, and captcha fetches a captcha image through HttpClients
 * so that Captcha.last holds the answer for the queries after it. act gives a bare activity, and
 * answers are matched on parts of their text.
 */
package com.syrotro.smartinvoice.dao;

import static com.syrotro.smartinvoice.ManualCheckTest.field;
import static com.syrotro.smartinvoice.ManualCheckTest.until;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.CityBean;
import com.syrotro.smartinvoice.bean.android.InvoiceTypeBean;
import com.syrotro.smartinvoice.bean.android.ProvinceBean;
import com.syrotro.smartinvoice.ui.InvoiceTypeinCheckActivity;
import com.syrotro.smartinvoice.ui.InvoiceTypeinResultActivity;

import java.io.InputStreamReader;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Captcha;
import stubs.server.StubServer;

/** The region classes BeiJing .. HuNan against their tax-bureau stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegionsBeiJingToHuNanTest {

	/**
	 * StubServer must be up before any screen or region class sends a request.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/**
	 * Checks an invoice on the check screen with invoice type `type` of its region and the other
	 * fields given as label, value; a captcha is answered as read. Returns the result screen's text.
	 */
	static String screen(String code, String number, int type, String... fields) throws Exception {
		Activity a = Robolectric.buildActivity(InvoiceTypeinCheckActivity.class, new Intent().putExtra("checktype", 3))
				.setup().get();
		((EditText) a.findViewById(R.id.et_bill_code)).setText(code);
		Spinner types = a.findViewById(R.id.sp_invoicetype);
		View wait = a.findViewById(R.id.pb_wait);
		// The spinner needs an entry at index type, and the region lookup must be over, before the
		// type can be chosen.
		until(() -> types.getCount() > type && wait.getVisibility() == View.GONE);
		// Choosing a type rebuilds the input rows, which is why a second wait follows.
		types.setSelection(type);
		// fields holds label and value pairs, so fields[length - 2] is the last label, and once
		// its row exists all rows are built. With no fields, only the progress bar is waited for.
		until(() -> wait.getVisibility() == View.GONE && (fields.length == 0 || field(a, fields[fields.length - 2]) != null));
		for (int f = 0; f < fields.length; f += 2)
			field(a, fields[f]).setText(fields[f + 1]);
		// A drawable is present only for types with a captcha, and those get Captcha.last typed
		// in.
		if (((ImageView) a.findViewById(R.id.iv_bill_authcode)).getDrawable() != null)
			((EditText) a.findViewById(R.id.et_bill_authcode)).setText(Captcha.last());
		((EditText) a.findViewById(R.id.et_bill_number)).setText(number);
		a.findViewById(R.id.btn_bill_submit).performClick();
		Intent[] next = new Intent[1];
		// Only the started intent is awaited here; unlike ManualCheckTest.submit, there is no wait
		// for a captcha reload.
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		Activity result = Robolectric.buildActivity(InvoiceTypeinResultActivity.class, next[0]).setup().get();
		return ((TextView) result.findViewById(R.id.tv_invoice_hint)).getText().toString();
	}

	static InvoiceTypeBean type(String typeId) throws Exception {
		// The whole list is parsed with Gson on every call and searched by province, city and
		// type; the first type with this id wins.
		List<ProvinceBean> provinces = new Gson().fromJson(new InputStreamReader(RuntimeEnvironment.getApplication()
				.getResources().openRawResource(R.raw.newcityjson), "UTF-8"), new TypeToken<List<ProvinceBean>>() {}.getType());
		for (ProvinceBean p : provinces)
			for (CityBean c : p.getCity())
				for (InvoiceTypeBean t : c.getInvoiceType())
					if (t.getInvoiceTypeId().equals(typeId))
						return t;
		// An unknown id fails the test at once, instead of a null surfacing later.
		throw new AssertionError("no invoice type " + typeId);
	}

	/** The url the check screen builds for this invoice type of the city list and these field values. */
	static String url(String typeId, String... values) throws Exception {
		// inputFields is a list of label#param entries separated by ';', and values are taken in
		// the same order without encoding. For "A#p;B#q" with values 1 and 2 the builder holds
		// "&p=1&q=2". Fewer values than fields throws, and extra values are ignored.
		String[] fields = type(typeId).getInputFields().split(";");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			sb.append("&").append(fields[i].split("#")[1]).append("=").append(values[i]);
		// Only the first of the comma-separated validate urls is used.
		String u = type(typeId).getValidateUrl().split(",")[0];
		// '|' separates the url from its parameters, so a url that already holds '|' gets '&'
		// before the new ones, and any other url gets '|'. For url u the example above gives
		// "u|p=1&q=2", since substring(1) drops the leading '&'.
		return u + (u.contains("|") ? "&" : "|") + sb.substring(1);
	}

	static Activity act() {
		// A plain activity is enough as the context the region classes and HttpClients take.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new MyHttpCookies(a).setuCookie(null);
		return a;
	}

	/** Fetches the captcha image of an invoice type as the check screen does; returns its digits. */
	static String captcha(Activity a, String typeId) throws Exception {
		// Only the response type is set, and "?t=1" is appended to the type's captcha url. The
		// non-null assert makes sure the fetch finished before Captcha.last is read.
		QueryDefinition def = new QueryDefinition();
		def.setResponseType("IMAGE");
		assertNotNull(new HttpClients(a).doGet(type(typeId).getYzmUrl() + "?t=1", def).GetResult());
		return Captcha.last();
	}

	/** The site answers in GBK, declared in its XML as well. */
	@Test
	public void beiJing() throws Exception {
		// Type index 1 with all five input fields filled ends on a found result that names the
		// buyer.
		String found = screen("111001571071", "00456321", 1, "发票密码", "41235678", "机器编号", "499000123456", "开票日期",
				"2016-03-15", "开票金额", "1280", "税控码", "20160315048213567921");
		assertTrue(found, found.contains("您查询的发票存在") && found.contains("购票单位:北京华远商贸有限公司"));
		Activity a = act();
		// getYZM loads a captcha, so the next query, which sends 1 as captcha, is refused for a
		// wrong captcha.
		assertNotNull(new BeiJing(a).getYZM());
		assertTrue(new BeiJing(a).Query(url("1110001", "111001571071", "00456321", "41235678", "1"), "11100")
				.contains("验证码不正确"));
		// With the captcha getYZM loaded, the next query gets past the captcha and fails on a date
		// one day off instead.
		String yzm = Captcha.last();
		assertTrue(new BeiJing(a).Query(url("1110003", "111001571071", "00456321", "110105700012345", "2016-03-16", yzm),
				"11100").contains("开票日期与税务机关登记信息不符"));
		// The local-tax type, with city code 21100, finds nothing for this code.
		assertTrue(new BeiJing(a).Query(url("2110001", "211001571071", "00456321", "1", yzm), "21100").contains("未查到"));
	}

	@Test
	public void chongQing() throws Exception {
		// The whole screen, with payer and amount filled, ends on a found result.
		String found = screen("250001470012", "00213456", 0, "付款方名称", "重庆渝北建设有限公司", "开票金额", "350");
		assertTrue(found, found.contains("您查询的发票存在") && found.contains("收款方名称为重庆山城餐饮有限公司"));
		Activity a = act();
		// A number the site does not know gives the not-found text; a wrong payer name gives the
		// mismatch text.
		String unknown = new ChongQing(a).Query(url("2500002", "250001470012", "00213499"), "25000");
		assertTrue(unknown, unknown.startsWith("未查到"));
		assertTrue(new ChongQing(a).Query(url("2500003", "250001470012", "00213456", "重庆某公司"), "25000")
				.contains("付款方名称与税务机关登记信息不符"));
	}

	@Test
	public void guangDong() throws Exception {
		String found = screen("144001500111", "01234987", 0, "销货方识别号", "440106190012345", "销货方名称", "广州天河电子有限公司",
				"开票金额", "2360.5", "开票日期", "2016-05-20");
		assertTrue(found, found.contains("您查询的发票存在") && found.contains("已由广州天河电子有限公司开具"));
		Activity a = act();
		// One captcha serves all three queries, and v is changed in place, so each query keeps the
		// earlier changes. The order is: not found for the wrong number, then an amount mismatch
		// (236.05 against 2360.50), then a captcha error once v[6] is x.
		String yzm = captcha(a, "1440001");
		String[] v = { "144001500111", "01234988", "440106190012345", "广州天河电子有限公司", "2360.50", "2016-05-20", yzm };
		assertTrue(new GuangDong(a).Query(url("1440001", v), "14400").contains("未查到"));
		v[1] = "01234987";
		v[4] = "236.05";
		assertTrue(new GuangDong(a).Query(url("1440001", v), "14400").contains("开票金额与税务机关登记信息不符"));
		v[6] = "x";
		assertTrue(new GuangDong(a).Query(url("1440001", v), "14400").contains("验证码错误"));
	}

	@Test
	public void guangXi() throws Exception {
		// GuangXi needs no input rows beyond code and number on the screen.
		String found = screen("245001400022", "00345678", 0);
		assertTrue(found, found.contains("付款单位:广西桂林旅游发展有限公司") && found.contains("供票机关:南宁市地方税务局青秀分局"));
		Activity a = act();
		String yzm = captcha(a, "2450001");
		// The not-found answer comes back starting with a paragraph tag, and the answer for
		// captcha x contains the captcha error.
		assertTrue(new GuangXi(a).Query(url("2450001", "245001400022", "00345679", yzm), "24500").startsWith("<p>未查到"));
		assertTrue(new GuangXi(a).Query(url("2450001", "245001400022", "00345678", "x"), "24500").contains("验证码错误"));
	}

	@Test
	public void guiZhou() throws Exception {
		// The national type, with no fields, and the local type, with amount and date, both go
		// through the whole screen.
		String nation = screen("152001600031", "00567890", 0);
		assertTrue(nation, nation.contains("销售方名称:贵阳黔灵建材有限公司"));
		String local = screen("252001600041", "00678901", 0, "开票金额", "560", "开票日期", "2016-04-18");
		assertTrue(local, local.contains("开票方名称:贵阳花溪酒店管理有限公司") && local.contains("住宿费----2----280.00----晚---560.00"));
		Activity a = act();
		// The national type needs no captcha, and an unknown number gives not found.
		assertTrue(new GuiZhou(a).Query(url("1520001", "152001600031", "00567891"), "15200").contains("未查到"));
		// The local type's captcha is fetched once and used for both the date mismatch and the 404
		// case.
		String yzm = captcha(a, "2520001");
		assertTrue(new GuiZhou(a).Query(url("2520001", "252001600041", "00678901", "560", "2016-04-19", yzm), "25200")
				.contains("开票日期与税务机关登记信息不符"));
		// a refused query's answer holds no mbvo
		assertTrue(new GuiZhou(a).Query(url("2520001", "252001600041", "00678901", "560", "2016-04-18", "x"), "25200")
				.startsWith("验证码错误"));
		// a status other than 200 (a page the site does not have) is reported as such
		String error = new GuiZhou(a).Query(url("2520001", "252001600041", "00678901", "560", "2016-04-18", yzm)
				.replace("/service.do", "/none.do"), "25200");
		// Both the prefix and the 404 code must be in the class's error text.
		assertTrue(error, error.startsWith("Error Response: ") && error.contains("404"));
	}

	@Test
	public void heBei() throws Exception {
		// The one labelled row is filled, and the found result shows the payee and the invoice
		// status.
		String found = screen("113001600051", "00789012", 0, "单位名称", "石家庄华北商贸有限公司");
		assertTrue(found, found.contains("收款单位:石家庄华北商贸有限公司") && found.contains("发票状态:正常"));
		Activity a = act();
		String yzm = captcha(a, "1130002");
		// Type 1130002 with this value answers with the payer's name.
		assertTrue(new HeBei(a).Query(url("1130002", "113001600051", "00789012", "6A3F9K21", yzm), "11300")
				.contains("付款单位名称:保定市天威机电有限公司"));
		// the DWR answer of an unknown invoice (null) and of a wrong captcha (an exception) hold no fields
		assertEquals("", new HeBei(a).Query(url("1130003", "113001600051", "00789012", "83920175", yzm), "11300"));
		assertEquals("", new HeBei(a).Query(url("1130003", "113001600051", "00789012", "83920174", "x"), "11300"));
		// names that mix plain characters with the escaped ones
		String mixed = new HeBei(a).Query(url("1130002", "113001600051", "00789013", "7K2D9Q4X", yzm), "11300");
		// Both names must come back whole, with their digits and Latin letters in place.
		assertTrue(mixed, mixed.contains("收款单位:石家庄7天酒店管理有限公司") && mixed.contains("付款单位名称:3M中国有限公司石家庄分公司"));
	}

	@Test
	public void heNan() throws Exception {
		// The national type is checked with no fields, the local type with its password row.
		String nation = screen("141001600061", "00890123", 0);
		assertTrue(nation, nation.contains("购货方纳税人名称:洛阳龙门旅行社有限公司") && nation.contains("会议服务-----1-----920.00-----920.00"));
		String local = screen("241001600071", "00901234", 0, "发票密码", "562817");
		assertTrue(local, local.contains("收款方名称:开封清明上河园旅游有限公司") && local.contains("票面金额:480.00"));
		Activity a = act();
		// Type 1410002 needs no captcha and returns the purchaser's name; 1410001 with an unknown
		// number returns not found.
		assertTrue(new HeNan(a).Query(url("1410002", "141001600061", "00890123"), "14100").contains("领购纳税人名称:郑州中原酒店有限公司"));
		assertTrue(new HeNan(a).Query(url("1410001", "141001600061", "00890124"), "14100").startsWith("未查到"));
		// The captcha of 2410003 serves both local types, and a wrong password and a wrong captcha
		// each give their own text.
		String yzm = captcha(a, "2410003");
		assertTrue(new HeNan(a).Query(url("2410003", "241001600071", "00901234", "480", "111111", yzm), "24100")
				.contains("发票密码与税务机关登记信息不符"));
		assertTrue(new HeNan(a).Query(url("2410002", "241001600071", "00901234", "480", "x"), "24100").contains("验证码错误"));
		// a status other than 200 (a page the site does not have) is reported as such
		String error = new HeNan(a).Query(url("2410002", "241001600071", "00901234", "480", yzm).replace("/sword|", "/none|"),
				"24100");
		// "/sword|" becomes "/none|", a path StubServer does not serve, which gives the 404.
		assertTrue(error, error.startsWith("Error Response: ") && error.contains("404"));
	}

	@Test
	public void huNan() throws Exception {
		String found = screen("143001600081", "01012345", 0, "开票金额", "1200", "税控码", "73826104592187365021");
		assertTrue(found, found.contains("长沙岳麓文化传播有限公司于2016-01-08在长沙市国家税务局领取"));
		Activity a = act();
		// c is the HuNan code shared by the eight direct queries, which differ in type, number and
		// the values after it.
		String c = "143001600081";
		assertTrue(new HuNan(a).Query(url("1430001", c, "01012345", "1200", "1"), "14300").contains("密码校验未通过"));
		String unknown = new HuNan(a).Query(url("1430001", c, "01012399", "1200", "1"), "14300");
		// An unknown number gives the wrong-ticket text without the exception wording.
		assertTrue(unknown, unknown.startsWith("票面信息有误") && !unknown.contains("异常"));
		assertTrue(new HuNan(a).Query(url("1430002", c, "01012346", "300"), "14300").contains("该票已作废"));
		assertTrue(new HuNan(a).Query(url("1430003", c, "01012345", "738261"), "14300").contains("本张发票2016-07-31正常验旧"));
		assertTrue(new HuNan(a).Query(url("1430003", c, "01012345", "1"), "14300").contains("发票密码未通过真实性检查"));
		assertTrue(new HuNan(a).Query(url("1430003", c, "01012399", "1"), "14300").contains("未查到该票信息"));
		assertTrue(new HuNan(a).Query(url("1430004", c, "01012345", "1201"), "14300").contains("票面信息有误"));
		assertTrue(new HuNan(a).Query(url("1430004", c, "01012399", "1"), "14300").contains("该票尚未报税"));
	}
}
