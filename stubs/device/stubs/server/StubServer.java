/*
 * Stand-in for every outside server the app calls: the app's own invoice service and accredit
 * service (host invoice-service.example) and the tax-bureau sites of the region classes. One small
 * HTTP server on a free loopback port; the app reaches it through the JVM's standard proxy settings
 * (http.proxyHost/http.proxyPort and https.*), which start() sets, so every absolute URL the app
 * asks for arrives here. HTTPS goes through CONNECT and is answered with a certificate made at start.
 * Each site is a Handler (stubs.server.*); the first that answers a request wins.
 */
package stubs.server;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class StubServer {

	public interface Handler {
		/** Answers the request, or returns null when it is not for this site. */
		Response handle(Request r) throws Exception;
	}

	/** The site handlers, by class name; a missing one is skipped. */
	static final String[] HANDLERS = { "stubs.server.InvoiceService", "stubs.server.AccreditService",
			"stubs.server.TaxSitesBeiJingToHuNan", "stubs.server.TaxSitesJiLinToZheJiang" };

	private static StubServer running;
	private final ServerSocket socket;
	private final List<Handler> handlers = new ArrayList<Handler>();
	private SSLContext ssl;

	/** Starts the server once per JVM and points the JVM proxy settings at it; returns its port. */
	public static synchronized int start() throws IOException {
		if (running == null) {
			System.setProperty("java.awt.headless", "true");
			running = new StubServer();
			Thread t = new Thread(running::acceptLoop, "stub-server");
			t.setDaemon(true);
			t.start();
		}
		int port = running.socket.getLocalPort();
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "localhost");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
			System.setProperty(scheme + ".nonProxyHosts", "");
		}
		return port;
	}

	private StubServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		for (String name : HANDLERS) {
			try {
				handlers.add((Handler) Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				// that site is not written
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}
	}

	private void acceptLoop() {
		while (true) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s, "http", null), "stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s, String scheme, String tunnelHost) {
		try (Socket c = s) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			while (true) {
				Request r = Request.read(in, scheme, tunnelHost);
				if (r == null)
					return;
				if (r.method.equals("CONNECT")) {
					// Unlike a real HTTP proxy, which opens a tunnel to the named host, the stub
					// answers 200 to every CONNECT without contacting that host and then
					// terminates TLS itself.
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// the client sends nothing before the 200, so no bytes wait in the buffer
					SSLSocket tls = (SSLSocket) sslContext().getSocketFactory().createSocket(c,
							c.getInetAddress().getHostAddress(), c.getPort(), true);
					tls.setUseClientMode(false);
					serve(tls, "https", r.host);
					return;
				}
				Response resp = dispatch(r);
				resp.write(out, r);
				// Only an explicit Connection: close ends the connection here; an HTTP/1.0
				// request, which per HTTP closes by default, keeps the connection open until the
				// client goes away.
				if ("close".equalsIgnoreCase(r.header("connection")))
					return;
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	Response dispatch(Request r) {
		try {
			for (Handler h : handlers) {
				Response resp = h.handle(r);
				if (resp != null)
					return resp;
			}
			return Response.status(404, "Not Found", "no such page: " + r.url());
		} catch (Exception e) {
			return Response.status(500, "Internal Server Error", String.valueOf(e));
		}
	}

	private synchronized SSLContext sslContext() throws Exception {
		if (ssl == null) {
			// The keytool -genkeypair call makes a self-signed certificate for CN=stub, not one
			// issued for the host named in CONNECT.
			Path dir = Files.createTempDirectory("stub-tls");
			Path store = dir.resolve("stub.p12");
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stub", "-storetype", "PKCS12", "-keystore", store.toString(),
					"-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			p.waitFor();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream is = Files.newInputStream(store)) {
				ks.load(is, "stubpass".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "stubpass".toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		return ssl;
	}

	/** One request as the client wrote it: absolute-form URL (through a proxy) or origin-form. */
	public static class Request {
		public String method, scheme, host, path, query = "";
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** Query and url-encoded form parameters, in order, decoded as UTF-8 (or the body's charset). */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		String newSession;

		static Request read(InputStream in, String scheme, String tunnelHost) throws IOException {
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return null;
			String[] parts = line.split(" ");
			Request r = new Request();
			r.method = parts[0];
			r.scheme = scheme;
			String target = parts[1];
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int i = h.indexOf(':');
				// A repeated header name replaces the earlier value in this map, whereas HTTP
				// treats repeated fields as one combined list.
				r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			if (r.method.equals("CONNECT")) {
				r.host = target.split(":")[0];
				return r;
			}
			String len = r.header("content-length");
			if (len != null) {
				r.body = in.readNBytes(Integer.parseInt(len));
			} else if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0; n = Integer
						.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					b.write(in.readNBytes(n));
					readLine(in);
				}
				// After the zero-size last chunk only one line is consumed, so trailer fields,
				// which HTTP/1.1 allows there, are not read as part of this request.
				readLine(in);
				r.body = b.toByteArray();
			}
			if (target.startsWith("http://") || target.startsWith("https://")) {
				URI u = URI.create(target.replace(" ", "%20"));
				r.scheme = u.getScheme();
				r.host = u.getHost();
				target = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
			} else {
				r.host = tunnelHost != null ? tunnelHost : r.header("host");
			}
			if (r.host != null)
				r.host = r.host.split(":")[0].toLowerCase(Locale.ROOT);
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				r.query = target.substring(q + 1);
				parse(r.query, StandardCharsets.UTF_8, r.params);
			}
			String type = r.header("content-type");
			if (r.body.length > 0 && (type == null || type.contains("form-urlencoded")))
				parse(new String(r.body, StandardCharsets.ISO_8859_1), r.charset(), r.params);
			return r;
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n')
				if (c != '\r')
					b.write(c);
			return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
		}

		static void parse(String s, Charset cs, Map<String, String> into) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				try {
					into.put(URLDecoder.decode(k, cs.name()), URLDecoder.decode(v, cs.name()));
				} catch (Exception e) {
					into.put(k, v);
				}
			}
		}

		public Charset charset() {
			String type = header("content-type");
			if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
				try {
					return Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8)
							.split(";")[0].trim());
				} catch (Exception e) {
					// fall back to UTF-8
				}
			}
			return StandardCharsets.UTF_8;
		}

		public String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		public String param(String name) {
			return params.get(name);
		}

		public String bodyText() {
			return new String(body, charset());
		}

		public String url() {
			return scheme + "://" + host + path + (query.isEmpty() ? "" : "?" + query);
		}

		public String cookie(String name) {
			String all = header("cookie");
			if (all != null)
				for (String c : all.split(";")) {
					int i = c.indexOf('=');
					if (i > 0 && c.substring(0, i).trim().equals(name))
						return c.substring(i + 1).trim();
				}
			return null;
		}

		/** The client's session (cookie JSESSIONID); a new one is made and set on the response. */
		public String session() {
			String s = cookie("JSESSIONID");
			if (s == null) {
				if (newSession == null)
					newSession = UUID.randomUUID().toString().replace("-", "");
				s = newSession;
			}
			return s;
		}
	}

	public static class Response {
		public int status = 200;
		public String reason = "OK", contentType = "text/html;charset=UTF-8";
		public byte[] body;
		public final List<String> headers = new ArrayList<String>();

		public static Response text(String text, String contentType) {
			return text(text, contentType, StandardCharsets.UTF_8);
		}

		public static Response text(String text, String contentType, Charset cs) {
			Response r = new Response();
			r.contentType = contentType;
			r.body = text.getBytes(cs);
			return r;
		}

		public static Response bytes(byte[] body, String contentType) {
			Response r = new Response();
			r.contentType = contentType;
			r.body = body;
			return r;
		}

		public static Response status(int status, String reason, String text) {
			Response r = text(text, "text/plain;charset=UTF-8");
			r.status = status;
			r.reason = reason;
			return r;
		}

		public Response header(String name, String value) {
			headers.add(name + ": " + value);
			return this;
		}

		void write(OutputStream out, Request req) throws IOException {
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
			sb.append("Content-Type: ").append(contentType).append("\r\n");
			// Every response, including the answer to a HEAD request, carries a body, although
			// HTTP forbids a body in a HEAD response.
			sb.append("Content-Length: ").append(body.length).append("\r\n");
			if (req.newSession != null)
				sb.append("Set-Cookie: JSESSIONID=").append(req.newSession).append("; Path=/\r\n");
			for (String h : headers)
				sb.append(h).append("\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		}
	}
}
