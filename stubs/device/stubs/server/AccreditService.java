/*
 * Stand-in for the app's accredit service (R.string.serverurl + "accreditService/..."):
 * getCombotype answers the service's plans (stubs/data/combos.json) as a JSON array of
 * AccreditComboType; the licence calls (index, login, regedituser, modifyuser, isExpired,
 * GetExpired, getUserinfo) always refuse.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public class AccreditService implements StubServer.Handler {

	private static final Set<String> LICENCE_CALLS = Set.of("index", "login", "regedituser", "modifyuser",
			"isExpired", "GetExpired", "getUserinfo");

	@Override
	public StubServer.Response handle(StubServer.Request r) throws Exception {
		String path = r.path.replaceAll("/+", "/");
		if (!"invoice-service.example".equals(r.host) || !path.startsWith("/accreditService/"))
			return null;
		String call = path.substring("/accreditService/".length());
		if (call.equals("getCombotype"))
			return StubServer.Response.text(
					new String(Files.readAllBytes(InvoiceStore.dataDir().resolve("combos.json")), StandardCharsets.UTF_8),
					"application/json;charset=UTF-8");
		if (LICENCE_CALLS.contains(call))
			return StubServer.Response.text("false", "text/plain;charset=UTF-8");
		return null;
	}
}
