/*
 * Small helpers shared by the tax-bureau stand-ins (TaxSitesBeiJingToHuNan, TaxSitesJiLinToZheJiang):
 * reading invoice and JSON fields, and building the pieces of their answers.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Sites {

	/** The invoice's field, "" when it has none. */
	static String v(Map<String, String> inv, String field) {
		String s = inv.get(field);
		return s == null ? "" : s;
	}

	/** The JSON member as text, "" when it is absent or null. */
	static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static String p(String text) {
		return "<p>" + text + "</p>";
	}

	static String p(String label, String value) {
		return "<p>" + label + ":" + value + "</p>";
	}

	/** A map of the given key, value pairs, in order. */
	@SuppressWarnings("unchecked")
	static <V> Map<String, V> map(Object... kv) {
		Map<String, V> m = new LinkedHashMap<String, V>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], (V) kv[i + 1]);
		return m;
	}
}
