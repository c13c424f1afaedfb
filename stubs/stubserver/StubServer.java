package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app names (update, portal, footer, payment, log and ad APIs).
 * Plain Java, run as its own process on 127.0.0.1 port 80 (and 443 with the keystore given as the
 * third argument). The hosts file beside this folder points the app's host names here.
 *
 * Each endpoint is registered under "host/path" or "host/path?leafId=X" and answers from the request
 * and a small in-memory state. Control requests under /__control/ (any host):
 * set?key=value (state), log (requests seen, one a line), reset (clears log and state), exit (stops the server).
 * Each request is served on its own thread, so a client that stops halfway through its request (a
 * thread that the test host ends) holds up no other request.
 */
public class StubServer {

	/** One endpoint of the stand-in. Returns the body, or null for 404. */
	public interface Endpoint {
		String handle(Request request) throws Exception;
	}

	/** What an endpoint sees of a request. */
	public static class Request {
		public String method;
		public String host;
		public String path;
		public Map<String, String> query = new LinkedHashMap<>();
		public Map<String, String> form = new LinkedHashMap<>();
		public String cookie;
		public String body;
		/** Set-Cookie lines for the reply. */
		public List<String> setCookie = new ArrayList<>();

		public String param(String name) {
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}
	}

	static final Map<String, String> state = new ConcurrentHashMap<>();
	static final List<String> log = new ArrayList<>();
	static final Map<String, Endpoint> routes = new LinkedHashMap<>();

	static {
		routes.put("update.example/eko/ep1/tw/v/", new UpdateApi());
		routes.put("api.ads.example/webapi", new AdApi());
		routes.put("game-sp.portal.example/rpgk/index_rpgk_api.php?leafId=GetCommonFooterData", new FooterApi());
		routes.put("api1.portal.example/index_api.php?leafId=RecordLoginLog", new AppStartLogApi());
		routes.put("api1.portal.example/index_api.php?leafId=AddApp", new AddAppApi());
		routes.put("portal.example/index.php", new PortalPage());
		routes.put("portal.example/ja/index.php?leafId=GoogleAuth", new GoogleAuthApi());
		routes.put("portal.example/ja/index.php?leafId=Auth", new AutoLoginPage());
		routes.put("api1.portal.example/index_api.php?leafId=PushRegister", new PushRegisterApi());
		routes.put("api1.portal.example/index_api.php?leafId=Push", new PushTouchApi());
		routes.put("api1.portal.example/index_api.php?leafId=PushLogin", new PushLoginApi());
		routes.put("pay.payments.example/payment/index.php", new PaymentApi());
		routes.put("api1.loginlog.example/index_api.php?leafId=RecordLoginLog", new LoginLogApi());
		for (String page : new String[] {"game.example/rpgk/index.php", "game.example/rpgk//index.php",
				"avatar.example/avatar_ml/index_avatar_ml.php", "comm.game.example/index_sns.php"}) {
			routes.put(page, new GamePage());
		}
	}

	public static String get(String key, String fallback) {
		String v = state.get(key);
		return v == null ? fallback : v;
	}

	public static void put(String key, String value) {
		state.put(key, value);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		// https first: a client that finds port 80 open finds 443 open too
		if (args.length > 2) {
			KeyStore ks = KeyStore.getInstance("JKS");
			char[] pass = "changeit".toCharArray();
			try (InputStream in = new FileInputStream(args[2])) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", StubServer::serve);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", StubServer::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("StubServer ready on " + port);
	}

	static Map<String, String> parse(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	static void serve(HttpExchange ex) {
		try {
			Request r = new Request();
			r.method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			r.path = ex.getRequestURI().getPath();
			r.query = parse(ex.getRequestURI().getRawQuery());
			r.cookie = ex.getRequestHeaders().getFirst("Cookie");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(buf);
			r.body = buf.toString(StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
				r.form = parse(r.body);
			}
			String reply;
			if (r.path.startsWith("/__control/")) {
				reply = control(r);
			} else {
				synchronized (log) {
					log.add(r.method + " " + r.host + r.path + " " + r.query + " " + r.form
							+ (r.cookie == null ? "" : " cookie=" + r.cookie));
				}
				Endpoint e = routes.get(r.host + r.path + "?leafId=" + r.query.get("leafId"));
				if (e == null) {
					e = routes.get(r.host + r.path);
				}
				reply = e == null ? null : e.handle(r);
			}
			byte[] out = reply == null ? "not found".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			for (String c : r.setCookie) {
				ex.getResponseHeaders().add("Set-Cookie", c);
			}
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static String control(Request r) {
		switch (r.path) {
		case "/__control/set":
			state.putAll(r.query);
			return "ok";
		case "/__control/reset":
			state.clear();
			synchronized (log) {
				log.clear();
			}
			return "ok";
		case "/__control/exit":
			new Thread(() -> System.exit(0)).start();
			return "ok";
		case "/__control/log":
			synchronized (log) {
				return String.join("\n", log);
			}
		default:
			return null;
		}
	}
}
