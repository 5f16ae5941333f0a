/*
 * Stand-in for the app's own invoice service (http://invoice-service.example/seekUrlAction.do):
 * preseek answers a city of its own directory (stubs/data/service-cities.json) as a ProvinceBean,
 * yzm a captcha image remembered per session (or per city and invoice type when the client keeps
 * no cookie), doseek checks the captcha and the fields against the invoice store and answers
 * InvoiceCheckReturn JSON (info, moreinfo, memo, msg).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvoiceService implements StubServer.Handler {

	/** The store field each query parameter of the service's invoice types is compared with. */
	private static final Map<String, String> STORE_FIELDS = Map.of("kpje", "amount", "kprq", "date", "fpmm",
			"password", "nsrsbh", "sellerTaxId");

	private final JsonObject directory;
	private final Map<String, JsonObject> types = new ConcurrentHashMap<String, JsonObject>();
	/** Session cookie given on a captcha request without cookie -> the key the captcha was kept under. */
	private final Map<String, String> sessionKeys = new ConcurrentHashMap<String, String>();
	/** How often each invoice was found, "code/number" -> count. */
	private final Map<String, Integer> seekCount = new ConcurrentHashMap<String, Integer>();

	public InvoiceService() throws Exception {
		directory = JsonParser.parseString(new String(
				Files.readAllBytes(InvoiceStore.dataDir().resolve("service-cities.json")), StandardCharsets.UTF_8))
				.getAsJsonObject();
		for (JsonElement t : directory.getAsJsonArray("invoiceTypes"))
			types.put(t.getAsJsonObject().get("invoiceTypeId").getAsString(), t.getAsJsonObject());
	}

	@Override
	public StubServer.Response handle(StubServer.Request r) throws Exception {
		if (!"invoice-service.example".equals(r.host) || !r.path.equals("/seekUrlAction.do"))
			return null;
		String querytype = String.valueOf(r.param("querytype"));
		if (querytype.equals("preseek"))
			return StubServer.Response.text(preseek(r.param("cityid")), "text/html;charset=UTF-8");
		if (querytype.equals("yzm")) {
			String key = captchaKey(r);
			if (r.cookie("JSESSIONID") == null)
				sessionKeys.put(r.session(), key);
			return StubServer.Response.bytes(Captcha.image(key), "image/png");
		}
		if (querytype.equals("doseek"))
			return StubServer.Response.text(doseek(r).toString(), "text/html;charset=UTF-8");
		return StubServer.Response.status(400, "Bad Request", "unknown querytype " + querytype);
	}

	private String captchaKey(StubServer.Request r) {
		String cookie = r.cookie("JSESSIONID");
		if (cookie == null)
			return r.param("cityid") + ":" + r.param("invoiceTypeId");
		return sessionKeys.getOrDefault(cookie, cookie);
	}

	/** The province holding this open city, with only that city and its types in full, or "false". */
	private String preseek(String cityid) {
		for (JsonElement p : directory.getAsJsonArray("provinces")) {
			JsonObject province = p.getAsJsonObject();
			for (JsonElement c : province.getAsJsonArray("city")) {
				JsonObject city = c.getAsJsonObject().deepCopy();
				if (!city.get("cityCode").getAsString().equals(cityid) || !city.get("cityIsOpen").getAsString().equals("1"))
					continue;
				JsonArray full = new JsonArray();
				for (JsonElement id : city.getAsJsonArray("invoiceType"))
					full.add(types.get(id.getAsString()));
				city.add("invoiceType", full);
				JsonObject answer = province.deepCopy();
				JsonArray one = new JsonArray();
				one.add(city);
				answer.add("city", one);
				return answer.toString();
			}
		}
		return "false";
	}

	private JsonObject doseek(StubServer.Request r) {
		JsonObject type = types.get(String.valueOf(r.param("invoiceTypeId")));
		if (type == null)
			return answer(null, "", "", "不支持的发票类型：" + r.param("invoiceTypeId"));
		String[] fields = type.get("inputFields").getAsString().split(";");
		for (String f : fields) {
			String[] parts = f.split("#");
			String value = r.param(parts[1]);
			if (parts[0].contains("验证码") && !Captcha.check(captchaKey(r), value))
				return answer(null, "", "", "验证码错误，请重新输入！");
			if (value == null || value.trim().isEmpty())
				return answer(null, "", "", "请输入" + parts[0] + "！");
		}
		String code = r.param("fpdm"), number = r.param("fphm");
		Map<String, String> inv = InvoiceStore.find(code, number);
		String asked = "<ul><li>发票代码：" + code + "</li><li>发票号码：" + number + "</li></ul>";
		if (inv == null)
			return answer("您查询的发票不存在，请核对发票代码和号码。", asked, "", "");
		for (String f : fields) {
			String[] parts = f.split("#");
			String storeField = STORE_FIELDS.get(parts[1]);
			if (storeField != null && !same(parts[3], r.param(parts[1]), inv.get(storeField)))
				return answer(null, "", "", parts[0] + "与税务机关登记的不符！");
		}
		int count = seekCount.merge(code + "/" + number, 1, Integer::sum);
		String more = "<ul><li>发票代码：" + code + "</li><li>发票号码：" + number + "</li><li>开票日期："
				+ inv.get("date") + "</li><li>开票金额：" + inv.get("amount") + "</li><li>销货方名称："
				+ inv.get("seller") + "</li><li>销货方识别号：" + inv.get("sellerTaxId") + "</li><li>购货方名称："
				+ inv.get("buyer") + "</li><li>货物名称：" + inv.get("item") + "</li></ul>";
		return answer("查询成功，发票信息如下：", more, "本发票已在本服务查询" + count + "次。", "");
	}

	/** A typed value against the stored one: amounts as numbers, dates by their digits. */
	private static boolean same(String fieldType, String typed, String stored) {
		if (stored == null)
			return false;
		if (fieldType.equals("double"))
			try {
				return new BigDecimal(typed.trim()).compareTo(new BigDecimal(stored)) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		if (fieldType.equals("date"))
			return typed.replaceAll("\\D", "").equals(stored.replaceAll("\\D", ""));
		return typed.trim().equals(stored);
	}

	private static JsonObject answer(String info, String moreinfo, String memo, String msg) {
		JsonObject o = new JsonObject();
		if (info != null)
			o.addProperty("info", info);
		o.addProperty("moreinfo", moreinfo);
		o.addProperty("memo", memo);
		o.addProperty("msg", msg);
		return o;
	}
}
