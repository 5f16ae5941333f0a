/*
 * The stand-in servers' own store of invoices, shared by the invoice service and the tax-bureau
 * stand-ins: every stubs/data/invoices*.json file (a JSON array of objects with string fields such
 * as code, number, password, amount, date, seller, sellerTaxId, buyer, buyerTaxId, item).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class InvoiceStore {

	private static List<Map<String, String>> invoices;

	static Path dataDir() {
		return Paths.get(System.getProperty("user.dir"), "stubs", "data");
	}

	public static synchronized List<Map<String, String>> all() {
		if (invoices == null) {
			invoices = new ArrayList<Map<String, String>>();
			try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir(), "invoices*.json")) {
				for (Path f : files) {
					List<Map<String, String>> part = new Gson().fromJson(
							new String(Files.readAllBytes(f), StandardCharsets.UTF_8),
							new TypeToken<List<Map<String, String>>>() {}.getType());
					invoices.addAll(part);
				}
			} catch (IOException e) {
				throw new IllegalStateException("invoice store not readable", e);
			}
		}
		return invoices;
	}

	/** The invoice with this code and number, or null. */
	public static Map<String, String> find(String code, String number) {
		for (Map<String, String> inv : all())
			if (inv.get("code").equals(code) && inv.get("number").equals(number))
				return inv;
		return null;
	}
}
