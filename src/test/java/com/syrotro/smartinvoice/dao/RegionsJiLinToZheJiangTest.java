/*
 * Runs region classes JiLin to ZheJiang the way the check screen does. check finds the invoice
 * type in the city list and joins the values to its validate url. It then creates the class named
 * in queryClassName by reflection, runs Query with the city's code, and hands the raw answer to
 * WebAppInvoiceCheckInterface.GetQueryResult, whose handler message is the text shown. captcha
 * fetches a type's captcha image with the city's query page as referer, so Captcha.last holds its
 * answer. Tests match the shown text against FOUND, WRONG or NONE and parts of the answer.
 */
package com.syrotro.smartinvoice.dao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.ui.common.WebAppInvoiceCheckInterface;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Captcha;
import stubs.server.StubServer;

/** The region classes JiLin … ZheJiang against the tax-site stand-ins, as the city list joins them. */
@RunWith(RobolectricTestRunner.class)
public class RegionsJiLinToZheJiangTest {

	/**
	 * These are the three headings the shown text starts with: found, wrong query conditions and
	 * not found. Some tests compare NONE to the whole text.
	 */
	static final String FOUND = "您查询的发票存在!", WRONG = "您查询的条件有误!", NONE = "您查询的发票不存在!";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** The invoice type of the city list with this id, and its city's query page in "city". */
	JsonObject type(String id) throws Exception {
		// The resource is parsed afresh on every call, so the city member added below never
		// carries over to another lookup.
		JsonElement list = JsonParser.parseReader(new InputStreamReader(
				activity.getResources().openRawResource(R.raw.newcityjson), StandardCharsets.UTF_8));
		for (JsonElement p : list.getAsJsonArray())
			for (JsonElement c : p.getAsJsonObject().getAsJsonArray("city"))
				for (JsonElement t : c.getAsJsonObject().getAsJsonArray("invoiceType"))
					if (t.getAsJsonObject().get("invoiceTypeId").getAsString().equals(id)) {
						// The type's city is attached so that callers can read cityCode and
						// querySpecification from one object.
						t.getAsJsonObject().add("city", c);
						return t.getAsJsonObject();
					}
		throw new AssertionError("no invoice type " + id);
	}

	/** The captcha of this type as the screen loads it, read off the image. */
	String captcha(String id) throws Exception {
		JsonObject t = type(id);
		QueryDefinition def = new QueryDefinition();
		def.setMethod("GET");
		def.setResponseType("IMAGE");
		// The city's query page is sent as referer, and the fetch must succeed before Captcha.last
		// is read.
		def.setReferer(t.getAsJsonObject("city").get("querySpecification").getAsString());
		assertNotNull(new HttpClients(activity).doGet(t.get("yzmUrl").getAsString() + "?t=1", def).GetResult());
		return Captcha.last();
	}

	/**
	 * Checks through the type's class as the check screen does: values in inputFields order joined to
	 * validateUrl, the class's Query with the city code; returns the text the result screen shows.
	 */
	String check(String id, String... values) throws Exception {
		JsonObject t = type(id);
		// The joining matches the screen: label#param entries in order, values unencoded, the
		// first comma-separated url, and '|' or '&' before the parameters.
		String[] fields = t.get("inputFields").getAsString().split(";");
		StringBuilder param = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			param.append("&").append(fields[i].split("#")[1]).append("=").append(values[i]);
		String url = t.get("validateUrl").getAsString().split(",")[0];
		url += (url.contains("|") ? "&" : "|") + param.substring(1);
		// queryClassName must name an ICustomQuery with a public constructor taking an Activity;
		// anything else throws here.
		ICustomQuery q = (ICustomQuery) Class.forName(t.get("queryClassName").getAsString())
				.getConstructor(Activity.class).newInstance(activity);
		String result = q.Query(url, t.getAsJsonObject("city").get("cityCode").getAsString());
		String[] shown = new String[1];
		WebAppInvoiceCheckInterface answer = new WebAppInvoiceCheckInterface(activity);
		// The handler runs on the main looper and keeps the message's obj as the shown text.
		answer.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				shown[0] = (String) m.obj;
			}
		});
		answer.GetQueryResult(result);
		// Idling delivers the message. If GetQueryResult sends none, check returns null and the
		// callers' asserts fail.
		shadowOf(Looper.getMainLooper()).idle();
		return shown[0];
	}

	/**
	 * Every part must occur. The assert message is the whole text, so a failure shows what came
	 * back.
	 */
	static void shows(String text, String... parts) {
		for (String part : parts)
			assertTrue(text, text.contains(part));
	}

	@Test
	public void jiLin() throws Exception {
		// One captcha is fetched per type and reused for each check after it; x is passed where a
		// wrong captcha is wanted.
		String yzm = captcha("2220001");
		shows(check("2220001", "222011571001", "00520101", "73925186", "吉林省长白建设集团有限公司", yzm), FOUND,
				"发票号码:00520101", "收款方:长春市朝阳区鑫源宾馆", "长春市朝阳区地方税务局");
		// A wrong password, a wrong payer name and an unknown number each come back as WRONG with
		// their own reason.
		shows(check("2220001", "222011571001", "00520101", "73925187", "吉林省长白建设集团有限公司", yzm), WRONG, "发票密码不正确");
		shows(check("2220001", "222011571001", "00520101", "73925186", "长白建设", yzm), WRONG, "付款方名称与开具信息不符");
		shows(check("2220001", "222011571001", "00520199", "73925186", "吉林省长白建设集团有限公司", yzm), WRONG, "未查到该发票信息");
		shows(check("2220001", "222011571001", "00520101", "73925186", "吉林省长白建设集团有限公司", "x"), WRONG, "验证码错误");
	}

	@Test
	public void jiangXi() throws Exception {
		String yzm = captcha("2360001");
		shows(check("2360001", "236011571002", "00520102", yzm), FOUND, "付款方:江西洪都商贸有限公司", "开票金额:1200.00");
		shows(check("2360001", "236011571002", "00520199", yzm), WRONG, "未查到该发票信息");
		shows(check("2360001", "236011571002", "00520102", "x"), WRONG, "验证码错误");
	}

	@Test
	public void sanXi() throws Exception {
		String yzm = captcha("1140001");
		shows(check("1140001", "114011571003", "00520103", "63815274", yzm), FOUND, "金额大写:贰仟叁佰肆拾元整",
				"电动工具-----6-----390.00-----2340.00");
		// For the national type a wrong captcha gives exactly NONE, with nothing after it.
		assertEquals(NONE, check("1140001", "114011571003", "00520103", "63815274", "x"));
		// The local type needs its own captcha, fetched anew.
		yzm = captcha("2140001");
		shows(check("2140001", "214011571004", "00520104", yzm), FOUND, "收款方:太原市小店区龙城汽车修理厂");
		shows(check("2140001", "214011571004", "00520199", yzm), WRONG, "未查到该发票信息");
		shows(check("2140001", "214011571004", "00520104", "x"), WRONG, "你输入的验证码不正确");
	}

	@Test
	public void shanXi() throws Exception {
		String yzm = captcha("1610001");
		shows(check("1610001", "161011571005", "00520105", "27419035", yzm), FOUND, "开票单位:西安市雁塔区秦川电脑经销部");
		// A wrong password also gives exactly NONE.
		assertEquals(NONE, check("1610001", "161011571005", "00520105", "11111111", yzm));
		yzm = captcha("2610001");
		shows(check("2610001", "261011571006", "00520106", "58213476", yzm), FOUND, "发票种类名称:陕西省地方税务局",
				"收款方名称:西安市碑林区博远咨询服务部", "付款方名称:陕西华秦电力工程有限公司", "发票状态:已开具");
		assertEquals(NONE, check("2610001", "261011571006", "00520106", "58213477", yzm));
	}

	@Test
	public void shanDong() throws Exception {
		String yzm = captcha("2370001");
		shows(check("2370001", "237011571007", "00520107", "880.00", yzm), FOUND, "付款方:山东鲁信投资有限公司",
				"开具项目:会务费", "开具金额:880.00");
		// An amount off by ten is WRONG with the mismatch reason, and an unknown number and a
		// wrong captcha give the same not-found reason.
		shows(check("2370001", "237011571007", "00520107", "890.00", yzm), WRONG, "该发票信息与系统记录数据不一致");
		shows(check("2370001", "237011571007", "00520199", "880.00", yzm), WRONG, "未能查询到该发票信息");
		shows(check("2370001", "237011571007", "00520107", "880.00", "x"), WRONG, "未能查询到该发票信息");
	}

	@Test
	public void tianJing() throws Exception {
		String yzm = captcha("1120001");
		shows(check("1120001", "112001571008", "00520108", "100", yzm), FOUND, "领购单位:天津市和平区津门停车场",
				"发票面额:<font color='#A57f57'><b>100.00</b></font>");
		// A different face value is a mismatch.
		shows(check("1120001", "112001571008", "00520108", "50", yzm), WRONG, "发票面额与税务机关登记信息不符");
		shows(check("1120001", "112001571008", "00520199", "100", yzm), WRONG, "未查到该发票信息");
		shows(check("1120001", "112001571008", "00520108", "100", "x"), WRONG, "验证码错误");
		yzm = captcha("2120003");
		// The local type's found answer keeps the site's JSON field as it came.
		shows(check("2120003", "212001571009", "00520109", "90417263", yzm), FOUND, "\"SALENAME\":\"天津市河西区海河装饰工程部\"");
		shows(check("2120003", "212001571009", "00520109", "90417264", yzm), WRONG, "未查到该发票信息");
		shows(check("2120003", "212001571009", "00520109", "90417263", "x"), WRONG, "验证码错误");
	}

	@Test
	public void yunNan() throws Exception {
		// Types 1530001 and 1530002 need no captcha; 1530001 takes a taxpayer id and an amount.
		shows(check("1530001", "153011571010", "00520110", "530102709876543", "4500"), FOUND, "纳税人识别号:530102709876543",
				"纳税人名称:昆明市五华区滇池茶业有限公司", "售出地址:昆明市五华区青年路120号");
		shows(check("1530001", "153011571010", "00520110", "530102709876544", "4500"), WRONG, "纳税人识别号或开票金额");
		shows(check("1530002", "153011571010", "00520110", "4500.00"), FOUND, "购货方纳税人名称:云南普洱商贸有限公司", "比对结果:一致");
		shows(check("1530002", "153011571010", "00520199", "4500.00"), WRONG, "未查到该发票信息");
		// The three local types share one captcha, and 2530003 with a different amount is a
		// mismatch.
		String yzm = captcha("2530001");
		shows(check("2530001", "253011571011", "00520111", yzm), FOUND, "收款方:昆明市盘龙区春城旅行社");
		shows(check("2530002", "253011571011", "00520111", "720", yzm), FOUND, "开票项目:旅游服务");
		shows(check("2530003", "253011571011", "00520111", "700", yzm), WRONG, "开票金额与税务机关登记信息不符");
		shows(check("2530002", "253011571011", "00520199", "720", yzm), WRONG, "未查到该发票信息");
		shows(check("2530001", "253011571011", "00520111", "x"), WRONG, "验证码错误");
	}

	@Test
	public void zheJiang() throws Exception {
		// ZheJiang types need no captcha, and a different amount comes back as WRONG.
		shows(check("1330001", "133011571012", "00520112", "9800"), FOUND, "购货方纳税人名称:浙江之江网络科技有限公司");
		shows(check("1330001", "133011571012", "00520112", "9900"), WRONG, "比对结果:不一致");
		shows(check("2330001", "233011571013", "00520113", "1350.00"), FOUND, "购买纳税人（付款方）:杭州市上城区钱塘文化传播工作室",
				"是否已缴销:否", "开票金额与查询金额是否相同:是");
		shows(check("2330001", "233011571013", "00520199", "1350.00"), WRONG, "你查询的发票不存在,未查到该发票信息");
	}
}
