/*
 * Stand-in for the tax-bureau invoice check sites of JiLin, JiangXi, SanXi, ShanDong, ShanXi, TianJing,
 * YunNan and ZheJiang, on the hosts and paths the region classes of com.syrotro.smartinvoice.dao call
 * (host names only: where a class names an address, a name under .example): each reads the request
 * as its class writes it, looks the invoice up in the InvoiceStore, checks the captcha it issued to
 * the session and answers in the format its class parses.
 */
package stubs.server;

import static stubs.server.Sites.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

public class TaxSitesJiLinToZheJiang implements StubServer.Handler {

	static final String NOT_FOUND = "未查到该发票信息，请核对发票代码和发票号码";
	static final String WRONG_CAPTCHA = "验证码错误，请重新输入";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** The captcha images of the sites, host + path. */
	private static final Set<String> CAPTCHAS = Set.of("www.jlds.gov.cn/fpzwcx/image.jsp", "www.jxds.gov.cn/fpcx/yzm.jsp",
			"www.sn-n-tax.gov.cn/wlfpcy/rand.jsp", "sxds.example/Sehup/invseek/image.jsp",
			"fpcx.xads.gov.cn/sxlt/inv/securityCode.do", "www.12366.cn/etax/bizfront/yzm.jsp",
			"fpxxbd.tjsat.gov.cn/fpxxbd/captcha.jsp", "ynds.example/wssw/yzm.jsp");
	/** TianJing national tax: the quota invoice kind the class sends for each face value. */
	private static final Map<String, String> FACE_VALUES = Map.of("2020D", "1", "2020G", "5", "2020H", "10", "2020I",
			"20", "2020J", "50", "2020K", "100");

	/** ShanDong: the fpdk record (or "" for none) kept for each ticket of a first request. */
	private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

	@Override
	public Response handle(Request r) throws Exception {
		String at = r.host + r.path;
		if (CAPTCHAS.contains(at))
			return Response.bytes(Captcha.image(r.session()), "image/png");
		switch (at) {
		case "www.jlds.gov.cn/fpzwcx/fpQuery12366.jsp":
			return jiLin(r);
		case "www.jxds.gov.cn/fpcx/fpcx.do":
			return jiangXi(r);
		case "www.sn-n-tax.gov.cn/wlfpcy/service.do":
			return snNationTax(r);
		case "sxds.example/Sehup/invseek/seek.jsp":
			return sanXiLocal(r);
		case "fpcx.xads.gov.cn/sxlt/inv/invquery.do":
			return xaLocal(r);
		case "www.12366.cn/etax/bizfront/fpdkcx.do":
		case "www.12366.cn/etax/bizfront/rejoinQuery.do":
			return shanDong(r);
		case "fpxxbd.tjsat.gov.cn/fpxxbd/fpxxbd.do":
			return tianJing(r);
		case "www.yngs.gov.cn/web/sscx/fpbd.do":
			return ynNationTax(r);
		case "ynds.example/wssw/fpcx.do":
			return ynLocal(r);
		case "etax.zjds.gov.cn/sword":
			return r.param("postData") == null ? null : zjLocal(r);
		}
		return null;
	}

	// ---- JiLin local tax: a form post, GBK page

	private Response jiLin(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("FP_DCODE"), r.param("FP_CODE"));
		String msg = !Captcha.check(r.session(), r.param("VALIDATE_CODE")) ? p(WRONG_CAPTCHA)
				: inv == null ? p(NOT_FOUND)
				: !v(inv, "password").equals(r.param("FP_PASSWORD")) ? p("发票密码不正确")
				: !v(inv, "buyer").equals(r.param("FP_PAYER_NAME")) ? p("付款方名称与开具信息不符")
				: details(inv) + p("查询结果", issued(inv));
		return Response.text("<html><head><title>发票查询</title></head><body><center>" + msg + "</center></body></html>",
				"text/html", Charset.forName("GBK"));
	}

	// ---- JiangXi local tax: form post by key, answer JSON {length,flag,msg,results}

	private Response jiangXi(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		if (!Captcha.check(r.session(), r.param("yzm")))
			return json(map("length", "0", "flag", "fail", "msg", WRONG_CAPTCHA));
		if (inv == null)
			return json(map("length", "0", "flag", "success", "msg", NOT_FOUND));
		return json(map("length", "1", "flag", "success", "msg", p("查询结果", issued(inv)), "results", details(inv)));
	}

	// ---- Shaanxi national tax (ShanXi and SanXi): form service/serviceMethod/parameters, answer mbvo

	private Response snNationTax(Request r) {
		if (!"S_WLFPCY".equals(r.param("service")))
			return null;
		JsonObject q = JsonParser.parseString(r.param("parameters")).getAsJsonObject();
		Map<String, String> inv = InvoiceStore.find(str(q, "fp_dm"), str(q, "fphm"));
		String wrong = !Captcha.check(r.session(), str(q, "rand")) ? WRONG_CAPTCHA : inv == null ? NOT_FOUND
				: !v(inv, "checkCode").equals(str(q, "cxh")) ? "查询号不正确" : null;
		if (wrong != null)
			return json(map("mbvo", map("rtnCode", "1001", "rtnMsg", wrong)));
		Map<String, Object> data = map("FP_DM", v(inv, "code"), "FPHM", v(inv, "number"), "HYFL_DM", v(inv, "industry"),
				"KPRQ", v(inv, "date"), "SPF_MC", v(inv, "buyer"), "CXH", v(inv, "checkCode"), "HJJE_XX",
				v(inv, "amount"), "HJJE_DX", v(inv, "amountInWords"), "KPF_MC", v(inv, "seller"), "KPF_DZDH",
				v(inv, "sellerAddress"), "KPR", v(inv, "drawer"), "XMXX", List.of(map("XM", v(inv, "item"), "SL",
						v(inv, "quantity"), "DJ", v(inv, "price"), "JE", v(inv, "amount"))));
		return json(map("mbvo", map("rtnCode", "2000", "rtnMsg", "查询成功", "data", data)));
	}

	// ---- SanXi local tax: GET ?fphm=<code+number>&checkcode=; the answer follows a "$" up to a link

	private Response sanXiLocal(Request r) {
		if (!Captcha.check(r.session(), r.param("checkcode")))
			return html("<html><body><script>alert('验证码不正确');history.back();</script></body></html>");
		Map<String, String> inv = null;
		for (Map<String, String> i : InvoiceStore.all())
			if ((v(i, "code") + v(i, "number")).equals(r.param("fphm")))
				inv = i;
		return html("<html><body><div>查询结果$" + (inv == null ? p(NOT_FOUND) : details(inv) + p("查询结果", issued(inv)))
				+ "<a href=\"web.jsp\">返回</a></div></body></html>");
	}

	// ---- Xi'an local tax (ShanXi and TianJing local): paramOne (number), paramTwo (check code), answer mainMap

	private Response xaLocal(Request r) {
		if (!Captcha.check(r.session(), r.param("securityCode")))
			return json(map("msg", WRONG_CAPTCHA));
		Map<String, String> inv = null;
		for (Map<String, String> i : InvoiceStore.all())
			if (v(i, "number").equals(r.param("paramOne")) && v(i, "checkCode").equals(r.param("paramTwo")))
				inv = i;
		if (inv == null)
			return json(map("msg", "未查到该发票信息，请核对发票号码和查询码"));
		return json(map("mainMap", map("INVNAME", v(inv, "kind"), "INVCODE", v(inv, "code"), "INVNO",
				v(inv, "number"), "SALENAME", v(inv, "seller"), "SALEID", v(inv, "sellerTaxId"), "SALEDEPT",
				v(inv, "taxOffice"), "SALETIME", v(inv, "soldDate"), "PAYEENAME", v(inv, "seller"), "INVSUM",
				v(inv, "amount"), "PAYERNAME", v(inv, "buyer"), "ITEMTYPE", v(inv, "industry"), "OPENITEM",
				v(inv, "item"), "OPENNAME", v(inv, "drawer"), "OPENDATE", v(inv, "date"), "INVSTATUS", v(inv, "status"),
				"INVTYPE", v(inv, "invType"))));
	}

	// ---- ShanDong local tax: post requestXml -> <tid>; second post (https) action=queryXml&tid -> <fpdkxx>

	private Response shanDong(Request r) {
		if (!"ETax.SB.fpdkcx.Fpcy".equals(r.param("sid")))
			return null;
		if (r.path.endsWith("/rejoinQuery.do")) {
			String fpdk = tickets.remove(String.valueOf(r.param("tid")));
			return xml("<taxML><fpdkxx>" + (fpdk == null ? "" : fpdk) + "</fpdkxx></taxML>");
		}
		Map<String, String> q = new HashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(String.valueOf(r.param("requestXml")));
		while (m.find())
			q.put(m.group(1), m.group(2));
		Map<String, String> inv = Captcha.check(r.session(), q.get("yzm")) ? InvoiceStore.find(q.get("fpdm"), q.get("fphm"))
				: null;
		String tid = UUID.randomUUID().toString().replace("-", "");
		tickets.put(tid, inv == null ? "" : "<fpdk>" + tag("fp_dm", v(inv, "code")) + tag("fphm", v(inv, "number"))
				+ tag("fpmc", v(inv, "kind")) + tag("kjxm", v(inv, "item")) + tag("fkfmc", v(inv, "buyer"))
				+ tag("skfmc", v(inv, "seller")) + tag("kjrq", v(inv, "date")) + tag("jemxhj", v(inv, "amount")) + "</fpdk>");
		return xml("<taxML><tid>" + tid + "</tid></taxML>");
	}

	// ---- TianJing national tax: form post by key (invoiceType the quota kind), answer {flag,message,options}

	private Response tianJing(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		String wrong = !Captcha.check(r.session(), r.param("yzm")) ? WRONG_CAPTCHA : inv == null ? NOT_FOUND
				: !same(FACE_VALUES.getOrDefault(r.param("invoiceType"), r.param("kpje")), v(inv, "amount"))
						? "发票面额与税务机关登记信息不符" : null;
		if (wrong != null)
			return json(map("flag", false, "message", wrong));
		return json(map("flag", true, "message", issued(inv), "options", List.of(option("发票代码", v(inv, "code"), "0"),
				option("发票号码", v(inv, "number"), "0"), option("发票名称", v(inv, "kind"), "0"),
				option("领购单位", v(inv, "seller"), "0"), option("发票面额", v(inv, "amount"), "1"))));
	}

	private static Map<String, Object> option(String name, String value, String flag) {
		return map("name", name, "inputValue", value, "flag", flag);
	}

	// ---- YunNan national tax (YunNan and ZheJiang): form post by key, ?target= picks the check, answer JSON

	private Response ynNationTax(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		if (inv == null)
			return json(map("success", false, "msg", NOT_FOUND));
		if ("fpbd_ptfp".equals(r.param("target"))) {
			if (!v(inv, "sellerTaxId").equals(r.param("nsrsbh")) || !same(r.param("kpje"), v(inv, "amount")))
				return json(map("success", false, "msg", "纳税人识别号或开票金额与税务机关登记信息不符"));
			return json(map("success", true, "nsrmc", v(inv, "seller"), "swjg_mc", v(inv, "taxOffice"), "scjydz",
					v(inv, "sellerAddress"), "nsrztmc", v(inv, "status")));
		}
		return json(map("success", true, "data", List.of(map("fp_dm", v(inv, "code"), "fphm", v(inv, "number"), "swjg_mc",
				v(inv, "taxOffice"), "ghfnsrmc", v(inv, "buyer"), "bdjg",
				same(r.param("kpje"), v(inv, "amount")) ? "一致" : "不一致", "fp_kczt_mc", v(inv, "status")))));
	}

	// ---- YunNan local tax: the cells of jsxml (<rootVo sid=...><cell name= value=/>), answer an HTML fragment

	private Response ynLocal(Request r) {
		Map<String, String> c = new HashMap<String, String>();
		Matcher m = Pattern.compile("<cell name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(String.valueOf(r.param("jsxml")));
		while (m.find())
			c.put(m.group(1), m.group(2));
		Map<String, String> inv = InvoiceStore.find(c.get("fpdm"), c.get("fphm"));
		return html(!Captcha.check(r.session(), c.get("yzm")) ? p(WRONG_CAPTCHA) : inv == null ? p(NOT_FOUND)
				: !v(c, "fpje").isEmpty() && !same(c.get("fpje"), v(inv, "amount")) ? p("开票金额与税务机关登记信息不符")
				: details(inv) + p("查询结果", issued(inv)));
	}

	// ---- ZheJiang local tax: postData (a Sword form), answer data[]: 2 entries = not found, else the form in [2]

	private Response zjLocal(Request r) {
		JsonObject form = JsonParser.parseString(r.param("postData")).getAsJsonObject().getAsJsonArray("data").get(0)
				.getAsJsonObject().getAsJsonObject("data");
		Map<String, String> inv = InvoiceStore.find(value(form, "fpdm"), value(form, "fphm"));
		List<Object> data = new ArrayList<Object>();
		data.add(map("sword", "attr", "name", "tid", "value", "WsxtXtzyfpcx100BLH_search"));
		data.add(map("sword", "SwordForm", "name", "ResultForm", "data",
				map("result", map("value", inv == null ? NOT_FOUND : "查询成功"))));
		if (inv != null) {
			String[] fields = { "fpdm", v(inv, "code"), "fphm", v(inv, "number"), "ifSell", "是", "swj", v(inv, "taxOffice"),
					"qymc", v(inv, "seller"), "ifYjx", v(inv, "cancelDate").isEmpty() ? "否" : "是", "jxrq",
					v(inv, "cancelDate"), "kprq", v(inv, "date"), "kpnr", v(inv, "item"), "hjje", v(inv, "amount"), "pd",
					same(value(form, "fpje"), v(inv, "amount")) ? "是" : "否" };
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (int i = 0; i < fields.length; i += 2)
				values.put(fields[i], map("value", fields[i + 1]));
			data.add(map("sword", "SwordForm", "name", "CwFormID", "data", values));
		}
		return json(map("data", data));
	}

	private static String value(JsonObject form, String name) {
		return form.has(name) ? str(form.getAsJsonObject(name), "value") : "";
	}

	// ---- shared helpers

	/** The invoice's details as the sites print them, one paragraph each. */
	private static String details(Map<String, String> inv) {
		return p("发票代码", v(inv, "code")) + p("发票号码", v(inv, "number")) + p("开票日期", v(inv, "date"))
				+ p("开票金额", v(inv, "amount")) + p("收款方", v(inv, "seller")) + p("付款方", v(inv, "buyer"))
				+ p("开票项目", v(inv, "item"));
	}

	private static String issued(Map<String, String> inv) {
		return "该发票由" + v(inv, "taxOffice") + "发售给" + v(inv, "seller") + "，已开具";
	}

	private static boolean same(String given, String stored) {
		try {
			return new BigDecimal(given.trim()).compareTo(new BigDecimal(stored.trim())) == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static Response json(Object o) {
		return Response.text(GSON.toJson(o), "application/json;charset=UTF-8");
	}

	private static Response xml(String s) {
		return Response.text(s, "text/xml;charset=UTF-8");
	}

	private static Response html(String s) {
		return Response.text(s, "text/html;charset=UTF-8");
	}
}
