/*
 * Stand-in for the tax-bureau invoice check sites of BeiJing, ChongQing, GuangDong, GuangXi, GuiZhou,
 * HeBei, HeNan and HuNan, on the hosts and paths the region classes of com.syrotro.smartinvoice.dao
 * call: each reads the request as its class writes it, looks the invoice up in the InvoiceStore,
 * checks the captcha it issued to the session and answers in the format its class parses.
 */
package stubs.server;

import static stubs.server.Sites.*;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

public class TaxSitesBeiJingToHuNan implements StubServer.Handler {

	static final String NOT_FOUND = "未查到该发票信息，请核对发票代码和发票号码";
	static final String WRONG_CAPTCHA = "验证码错误，请重新输入";

	/** Query parameter -> the store field it is checked against, and its name in a reply. */
	private static final String[][] FIELDS = { { "kpje", "amount", "开票金额" }, { "je", "amount", "开票金额" },
			{ "kjje", "amount", "开票金额" }, { "kprq", "date", "开票日期" }, { "kpri", "date", "开票日期" },
			{ "fpmm", "password", "发票密码" }, { "mm", "password", "发票密码" }, { "fkfmc", "buyer", "付款方名称" },
			{ "xhfmc", "seller", "销货方名称" }, { "xhfswdjh", "sellerTaxId", "销货方识别号" },
			{ "nsr", "sellerTaxId", "纳税人识别号" }, { "jqbh", "machineNo", "机器编号" }, { "skm", "taxCode", "税控码" },
			{ "dwmc", "seller", "单位名称" } };

	/** How often each invoice was asked for, "code/number" -> count. */
	private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
	/** GuangDong: the answer kept for each ticket of a first request. */
	private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
	/** HeNan local tax: session -> the invoice whose captcha step passed. */
	private final Map<String, String> passed = new ConcurrentHashMap<String, String>();

	@Override
	public Response handle(Request r) throws Exception {
		switch (String.valueOf(r.host)) {
		case "www.bjtax.gov.cn":
			return beiJing(r);
		case "www.cq-l-tax.gov.cn":
			return r.path.equals("/fpcx/fpcx.do") ? chongQing(r) : null;
		case "gdgs.example":
			return guangDong(r);
		case "gxds.example":
			return guangXi(r);
		case "gzgs.example":
			return r.path.equals("/fpcx/fpcx.do") ? guiZhouNation(r) : null;
		case "gzds.example":
			return guiZhouLocal(r);
		case "hbfpcx.example":
			return heBei(r);
		case "bsfwt.12366.ha.cn":
			return r.path.equals("/bsfwt/wsbsfwt/sscx/fpzwcx/query.do") ? heNanNation(r) : null;
		case "wsdt.ha-l-tax.gov.cn":
			return heNanLocal(r);
		case "hngs.example":
			return r.path.startsWith("/zwjb/") ? huNan(r) : null;
		}
		return null;
	}

	// ---- BeiJing: GET, answer XML /NS/N[@D=...] in GBK (declared in the reply and in its XML)

	private Response beiJing(Request r) {
		if (r.path.equals("/ptfp/fpindex.jsp")) {
			r.session(); // the page opens the session whose captcha the query is checked against
			return Response.text("<html><body>发票查询</body></html>", "text/html;charset=UTF-8");
		}
		if (r.path.equals("/ptfp/getVFImage"))
			return captcha(r);
		if (!r.path.equals("/ptfp/turna.jsp"))
			return null;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><NS>");
		if (!Captcha.check(r.session(), r.param("valiNum")))
			return gbk(sb.append(n("YZM", "0")).append("</NS>"));
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		String wrong = inv == null ? null : wrong(inv, r.params);
		sb.append(n("YZM", "1"));
		if (inv == null || wrong != null) {
			sb.append(n("FPDM", "")).append(n("FPHM", "")).append(n("FPMM", "")).append(n("kpri", ""));
			sb.append(n("nsr1", "")).append(n("DWMC", ""));
			sb.append(n("CXJG", inv == null ? NOT_FOUND : mismatch(wrong)));
		} else {
			sb.append(n("FPDM", v(inv, "code"))).append(n("FPHM", v(inv, "number"))).append(n("FPMM", v(inv, "password")));
			sb.append(n("kpri", v(inv, "date"))).append(n("nsr1", v(inv, "sellerTaxId"))).append(n("DWMC", v(inv, "seller")));
			sb.append(n("CXJG", "该发票已由购票单位开具，票面信息与税务机关登记信息相符，已被查询" + count(inv) + "次"));
		}
		return gbk(sb.append("</NS>"));
	}

	private static String n(String d, String value) {
		return "<N D=\"" + d + "\">" + esc(value) + "</N>";
	}

	private static Response gbk(StringBuilder sb) {
		return Response.text(sb.toString(), "text/xml;charset=GBK", Charset.forName("GBK"));
	}

	// ---- ChongQing local tax: form post by key, answer JSON {status,msg}

	private Response chongQing(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		String wrong = inv == null ? null : wrong(inv, r.params);
		if (inv == null || wrong != null)
			return json(map("status", "0", "msg", inv == null ? NOT_FOUND : mismatch(wrong)));
		return json(map("status", "1", "msg", "发票代码" + v(inv, "code") + "，发票号码" + v(inv, "number") + "，开票日期"
				+ v(inv, "date") + "，开票金额" + v(inv, "amount") + "元，收款方名称为" + v(inv, "seller") + "，付款方名称为"
				+ v(inv, "buyer") + "，已被查询" + count(inv) + "次。如有不符，请向主管税务机关举报。"));
	}

	// ---- GuangDong: first post bizXml -> <tid>, second post action=jgcx&tid -> <retMsg>

	private Response guangDong(Request r) {
		if (r.path.equals("/etax/yzm.jpg"))
			return captcha(r);
		if (!r.path.equals("/etax/bizfront/fpcy.do") || !"ETax.WS.FpcySubmit.Fpcy".equals(r.param("sid")))
			return null;
		if ("jgcx".equals(r.param("action"))) {
			String msg = tickets.remove(String.valueOf(r.param("tid")));
			return xml(new StringBuilder("<taxML><retMsg>" + esc(msg == null ? "查询已过期，请重新查询" : msg) + "</retMsg></taxML>"));
		}
		Map<String, String> given = new HashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(String.valueOf(r.param("bizXml")));
		while (m.find())
			given.put(m.group(1), unesc(m.group(2)));
		String msg;
		if (!Captcha.check(r.session(), given.get("yzm"))) {
			msg = WRONG_CAPTCHA;
		} else {
			Map<String, String> inv = InvoiceStore.find(given.get("fpdm"), given.get("fphm"));
			String wrong = inv == null ? null : wrong(inv, given);
			msg = inv == null ? NOT_FOUND : wrong != null ? mismatch(wrong)
					: "您查询的发票已由" + v(inv, "seller") + "开具，发票代码" + v(inv, "code") + "，发票号码" + v(inv, "number")
							+ "，开票金额" + v(inv, "amount") + "元，开票日期" + v(inv, "date") + "，与税务机关登记信息一致";
		}
		String tid = UUID.randomUUID().toString().replace("-", "");
		tickets.put(tid, msg);
		return xml(new StringBuilder("<taxML><tid>" + tid + "</tid></taxML>"));
	}

	// ---- GuangXi local tax: form post by key, answer JSON {result,msg} or {result,data}

	private Response guangXi(Request r) {
		if (r.path.equals("/fpzwcx/yzm.jsp"))
			return captcha(r);
		if (!r.path.equals("/fpzwcx/query.do"))
			return null;
		if (!Captcha.check(r.session(), r.param("yzm")))
			return json(map("result", "error", "msg", WRONG_CAPTCHA));
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		if (inv == null)
			return json(map("result", "error", "msg", NOT_FOUND));
		return json(map("result", "success", "data", map("fpdm", v(inv, "code"), "fphm", v(inv, "number"), "kpsj",
				v(inv, "date"), "cxcs", String.valueOf(count(inv)), "kpje", v(inv, "amount"), "gpjg", v(inv, "taxOffice"),
				"xmmc", v(inv, "item"), "fkdw", v(inv, "buyer"), "skdw", v(inv, "seller"), "lpdw", v(inv, "seller"))));
	}

	// ---- GuiZhou national tax: form post by key, the HTML answer is shown as it is

	private Response guiZhouNation(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		if (inv == null)
			return Response.text("<p>" + NOT_FOUND + "</p>", "text/html;charset=UTF-8");
		return Response.text(p("发票代码", v(inv, "code")) + p("发票号码", v(inv, "number")) + p("开票日期", v(inv, "date"))
				+ p("开票金额", v(inv, "amount")) + p("销售方名称", v(inv, "seller")) + p("销售方识别号", v(inv, "sellerTaxId"))
				+ p("购买方名称", v(inv, "buyer")) + p("查询次数", String.valueOf(count(inv))), "text/html;charset=UTF-8");
	}

	// ---- GuiZhou local tax: service=S_WLFPCY&parameters={...}, answer JSON rtnCode/rtnMsg/mbvo.data

	private Response guiZhouLocal(Request r) {
		if (r.path.equals("/wlfpcy/yzm.jsp"))
			return captcha(r);
		if (!r.path.equals("/wlfpcy/service.do") || !"S_WLFPCY".equals(r.param("service")))
			return null;
		JsonObject q = JsonParser.parseString(r.param("parameters")).getAsJsonObject();
		Map<String, String> given = map("je", str(q, "je"), "kprq", str(q, "kprq"));
		if (!Captcha.check(r.session(), str(q, "rand")))
			return json(map("rtnCode", "3001", "rtnMsg", WRONG_CAPTCHA)); // a refused query has no mbvo
		Map<String, String> inv = InvoiceStore.find(str(q, "fp_dm"), str(q, "fphm"));
		String wrong = inv == null ? null : wrong(inv, given);
		if (inv == null || wrong != null)
			return json(map("rtnCode", "3002", "rtnMsg", inv == null ? NOT_FOUND : mismatch(wrong), "mbvo", map("data", map())));
		Map<String, Object> data = map("FP_DM", v(inv, "code"), "FPHM", v(inv, "number"), "KPRQ", v(inv, "date"), "HYFL_DM",
				v(inv, "industry"), "KPF_SBH", v(inv, "manageCode"), "SWDJZZH", v(inv, "sellerTaxId"), "KPF_MC",
				v(inv, "seller"), "SPF_MC", v(inv, "buyer"), "HJJE_XX", v(inv, "amount"), "HJJE_DX", v(inv, "amountInWords"),
				"KPR", v(inv, "drawer"), "XMXX", List.of(map("XM", v(inv, "item"), "SL", v(inv, "quantity"), "DJ",
						v(inv, "price"), "JLDW", v(inv, "unit"), "JE", v(inv, "amount"))));
		return json(map("rtnCode", "2000", "rtnMsg", "<p>查询结果：该发票已开具，共查询" + count(inv) + "次</p>", "mbvo",
				map("data", data)));
	}

	// ---- HeBei: DWR call FpZwDwr.queryFpZwCx* (text/plain body), answer DWR script s0.<field>="..."

	private Response heBei(Request r) throws Exception {
		if (r.path.equals("/fpxx/yzm.jsp"))
			return captcha(r);
		if (!r.path.startsWith("/fpxx/dwr/call/plaincall/FpZwDwr."))
			return null;
		Map<String, String> call = new HashMap<String, String>();
		for (String line : r.bodyText().split("\n"))
			if (line.contains("="))
				call.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		String arg = URLDecoder.decode(call.getOrDefault("c0-param0", "string:{}").replaceFirst("^string:", ""), "UTF-8");
		JsonObject q = JsonParser.parseString(arg).getAsJsonObject();
		String head = "//#DWR-INSERT\n//#DWR-REPLY\n";
		if (!Captcha.check(r.session(), str(q, "yzm")))
			return js(head + "dwr.engine._remoteHandleException('1','0',{javaClassName:\"java.lang.Exception\",message:\""
					+ dwr(WRONG_CAPTCHA) + "\"});\n");
		Map<String, String> inv = null;
		String method = String.valueOf(call.get("c0-methodName"));
		if (method.equals("queryFpZwCx")) {
			inv = InvoiceStore.find(str(q, "fpdm"), str(q, "fphm"));
			if (inv != null && wrong(inv, Map.of("dwmc", str(q, "dwmc"))) != null)
				inv = null;
		} else if (method.equals("queryFpZwCxCxm")) {
			inv = findBy(str(q, "fphm"), "checkCode", str(q, "fpcxm"));
		} else if (method.equals("queryFpZwCxFwm")) {
			inv = findBy(str(q, "fphm_fwm_mxcx"), "securityCode", str(q, "fpfwm"));
		}
		if (inv == null)
			return js(head + "dwr.engine._remoteHandleCallback('1','0',null);\n");
		StringBuilder sb = new StringBuilder(head + "var s0={};");
		String[][] fields = { { "dwmc", "seller" }, { "fkdwmc", "buyer" }, { "fkdwsbh", "buyerTaxId" }, { "fpdm", "code" },
				{ "fphm", "number" }, { "fpmc", "kind" }, { "je", "amount" }, { "kprq", "date" }, { "swjgmc", "taxOffice" } };
		for (String[] f : fields)
			sb.append("s0.").append(f[0]).append("=\"").append(dwr(v(inv, f[1]))).append("\";");
		sb.append("s0.fpNum=").append(count(inv)).append(";s0.zfbz=\"").append(v(inv, "status").equals("作废") ? "Y" : "N");
		return js(sb.append("\";\ndwr.engine._remoteHandleCallback('1','0',s0);\n").toString());
	}

	/** DWR's escaping: characters beyond ASCII as \\uXXXX. */
	private static String dwr(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c > 127 ? String.format("\\u%04x", (int) c) : c == '"' ? "\\\"" : String.valueOf(c));
		return sb.toString();
	}

	// ---- HeNan national tax: form post by key (action first), answer JSON code/msg/data.rtn[]

	private Response heNanNation(Request r) {
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		String action = String.valueOf(r.param("action"));
		if (!action.equals("getFpzw_JDFPMX") && !action.equals("getFpzw_LGXX"))
			return json(map("code", "2", "msg", "不支持的查询：" + action, "data", map()));
		if (inv == null)
			return json(map("code", "1", "msg", NOT_FOUND, "data", map()));
		count(inv);
		Map<String, Object> row = action.equals("getFpzw_JDFPMX")
				? map("FPDM", v(inv, "code"), "FPHM", v(inv, "number"), "KPRQ", v(inv, "date"), "FPJE", v(inv, "amount"),
						"FPZT_MC", v(inv, "status"), "NSRSBH", v(inv, "sellerTaxId"), "GHF_NSRMC", v(inv, "buyer"),
						"NSR_SWJG_DM", v(inv, "taxOfficeCode"), "SPMC", v(inv, "item"), "SPSL", v(inv, "quantity"), "SPDJ",
						v(inv, "price"), "SPJE", v(inv, "amount"))
				: map("FP_DM", v(inv, "code"), "FPZL_MC", v(inv, "kind"), "NSRSBH", v(inv, "sellerTaxId"), "NSRMC",
						v(inv, "seller"), "NSRZT_MC", v(inv, "status"));
		return json(map("code", "0", "msg", "查询成功", "data", map("rtn", List.of(row))));
	}

	// ---- HeNan local tax: two posts of postData (queryFplx with the captcha, then queryFpxx)

	private Response heNanLocal(Request r) {
		if (r.path.equals("/captcha.jpg"))
			return captcha(r);
		if (!r.path.equals("/sword") || r.param("postData") == null)
			return null;
		JsonObject post = JsonParser.parseString(r.param("postData")).getAsJsonObject();
		Map<String, String> given = new HashMap<String, String>();
		for (JsonElement e : post.getAsJsonArray("data"))
			given.put(str(e.getAsJsonObject(), "name"), str(e.getAsJsonObject(), "value"));
		String ctrl = str(post, "ctrl"), key = given.get("fpdm") + "/" + given.get("fphm");
		Map<String, String> inv = InvoiceStore.find(given.get("fpdm"), given.get("fphm"));
		if (ctrl.startsWith("WwSscxFpzwcxCtrl_queryFplx")) {
			if (!Captcha.check(r.session(), given.get("validateCode"))) {
				passed.remove(r.session());
				return json(map("data", List.of(), "message", WRONG_CAPTCHA));
			}
			passed.put(r.session(), key);
			return json(map("data", List.of(map("name", "fpzlmc", "value", inv == null ? "" : v(inv, "kind")))));
		}
		if (!ctrl.startsWith("WwSscxFpzwcxCtrl_queryFpxx"))
			return null;
		String wrong = inv == null ? null : wrong(inv, given);
		String refused = !key.equals(passed.get(r.session())) ? WRONG_CAPTCHA
				: inv == null ? NOT_FOUND : wrong != null ? mismatch(wrong) : null;
		Map<String, Object> data = refused != null ? map("fpzt", val("非正常"), "hzxx", val(refused))
				: map("fpzlmc", val(v(inv, "kind")), "nsrxx", val(v(inv, "seller")), "sjswjg_dm", val(v(inv, "taxOfficeCode")),
						"kjrq", val(v(inv, "date")), "pmje", val(v(inv, "amount")), "fpzt", val(v(inv, "status")), "cxcs",
						val(String.valueOf(count(inv))), "hzxx", val("该发票已开具，票面信息与税务机关登记信息相符"));
		return json(map("data", List.of(map("data", data))));
	}

	private static Map<String, Object> val(String value) {
		return map("value", value);
	}

	// ---- HuNan national tax: form post by key, one path per invoice kind, answer "a;b;c;status;..."

	private Response huNan(Request r) {
		String kind = r.path.substring("/zwjb/".length());
		if (!List.of("skfp.do", "tydkfp.do", "qtptfp.do", "zzsfp.do").contains(kind))
			return null;
		Map<String, String> inv = InvoiceStore.find(r.param("fpdm"), r.param("fphm"));
		String head = r.param("fpdm") + ";" + r.param("fphm") + ";", answer;
		if (kind.equals("qtptfp.do")) {
			if (inv == null)
				answer = "findn";
			else if (wrong(inv, r.params) != null)
				answer = "false";
			else
				answer = count(inv) + ";" + (v(inv, "checkDate").isEmpty() ? "check" : "right") + ";" + v(inv, "taxOffice")
						+ ";" + v(inv, "seller") + ";" + v(inv, "checkDate") + ";" + v(inv, "checkResult") + ";true";
		} else if (inv == null) {
			answer = head + "0;findn";
		} else {
			String wrong = wrong(inv, r.params);
			String status = v(inv, "status").equals("作废") ? "obsolete"
					: "税控码".equals(wrong) ? "False" : wrong != null ? "wrong" : "right";
			answer = head + count(inv) + ";" + status;
			if (status.equals("right") && !kind.equals("tydkfp.do"))
				answer += ";" + v(inv, "receivedDate") + ";" + v(inv, "taxOffice") + ";" + v(inv, "seller");
		}
		return Response.text(answer, "text/html;charset=UTF-8");
	}

	// ---- shared helpers

	private static Response captcha(Request r) {
		try {
			return Response.bytes(Captcha.image(r.session()), "image/png");
		} catch (java.io.IOException e) {
			return Response.status(500, "Internal Server Error", String.valueOf(e));
		}
	}

	/** The invoice with this number whose field holds this value, or null. */
	private static Map<String, String> findBy(String number, String field, String value) {
		for (Map<String, String> inv : InvoiceStore.all())
			if (v(inv, "number").equals(number) && !v(inv, field).isEmpty() && v(inv, field).equalsIgnoreCase(value))
				return inv;
		return null;
	}

	/** The name of the first given field that differs from the invoice, or null when all agree. */
	static String wrong(Map<String, String> inv, Map<String, String> given) {
		for (String[] f : FIELDS) {
			String value = given.get(f[0]);
			if (value != null && !value.trim().isEmpty() && !same(value, v(inv, f[1])))
				return f[2];
		}
		return null;
	}

	private static String mismatch(String field) {
		return field + "与税务机关登记信息不符";
	}

	private static boolean same(String given, String stored) {
		try {
			return new BigDecimal(given.trim()).compareTo(new BigDecimal(stored.trim())) == 0;
		} catch (NumberFormatException e) {
			return given.trim().equals(stored.trim());
		}
	}

	private int count(Map<String, String> inv) {
		return counts.merge(v(inv, "code") + "/" + v(inv, "number"), 1, Integer::sum);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static Response json(Object o) {
		return Response.text(new Gson().toJson(o), "application/json;charset=UTF-8");
	}

	private static Response xml(StringBuilder sb) {
		return Response.text(sb.toString(), "text/xml;charset=UTF-8");
	}

	private static Response js(String s) {
		return Response.text(s, "text/javascript;charset=UTF-8");
	}
}
