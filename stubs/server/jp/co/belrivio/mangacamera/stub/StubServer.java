/*
 * Stand-in server: the app's own server (the url_* strings), the sign-in services' token endpoints
 * and the push maker's registration endpoint cannot be had here. One JDK HTTP server on
 * localhost:18080 and one HTTPS server on port 443 of this machine (the JVM's hosts file maps the
 * code's fixed https hosts to it; the trust store holds its certificate) answer from the data files
 * in stubs/data, in the JSON shapes ApiClient parses, and record every request they receive.
 */
package jp.co.belrivio.mangacamera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTP and HTTPS requests on the loopback address with canned or file-based replies, and
 * records each request it parses. start() opens both servers once per JVM and clears the record
 * and any queued answers on every call. handle() reads the query, form or multipart fields, stores
 * a Received, and then sends the reply queued by answerNext for that path if there is one;
 * otherwise it sends the reply that answer() picks for the path.
 */
public final class StubServer {

	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 443;

	/** One request as the server received it. */
	public static final class Received {
		public final String path;
		public final Map<String, String> fields;
		public final Map<String, byte[]> files;

		Received(String path, Map<String, String> fields, Map<String, byte[]> files) {
			this.path = path;
			this.fields = fields;
			this.files = files;
		}
	}

	private static StubServer running;

	private final File dataDir;
	private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final Map<String, String[]> nextAnswers = Collections.synchronizedMap(new HashMap<String, String[]>());
	private HttpServer http;
	private HttpsServer https;

	private StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts the server once per JVM and returns it, its record cleared. */
	public static synchronized StubServer start() throws Exception {
		if (running == null) {
			StubServer server = new StubServer(new File(System.getProperty("stub.data.dir", "stubs/data")));
			server.open();
			running = server;
		}
		running.received.clear();
		running.nextAnswers.clear();
		return running;
	}

	private void open() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		http.createContext("/", this::handle);
		http.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/tls/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	/** The requests received at a path, oldest first. */
	public List<Received> received(String path) {
		List<Received> list = new ArrayList<Received>();
		synchronized (received) {
			for (Received r : received) {
				if (r.path.equals(path)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/** The next request at path gets this status and body instead of the data files' answer. */
	public void answerNext(String path, int status, String body) {
		nextAnswers.put(path, new String[] { String.valueOf(status), body });
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> fields = new LinkedHashMap<String, String>();
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			parseForm(exchange.getRequestURI().getRawQuery(), fields);
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), fields);
			}
			received.add(new Received(path, fields, files));

			String[] next = nextAnswers.remove(path);
			if (next != null) {
				send(exchange, Integer.parseInt(next[0]), "application/json", next[1].getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, path, fields);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, String path, Map<String, String> fields) throws IOException {
		String token = UUID.randomUUID().toString().replace("-", "");
		switch (path) {
		case "/api/list":
		case "/api/list_location":
			json(exchange, 1, "ok", data(path.substring(5) + ".json"));
			break;
		case "/api/campaign_check":
			String campaign = jsonObject(data("campaigns.json"), fields.get("frame_code"));
			json(exchange, 1, "ok", "[" + (campaign == null ? "{\"status\":\"0\",\"kind\":\"0\"}" : campaign) + "]");
			break;
		case "/api/content_image":
		case "/api/frame_image":
			file(exchange, "images/" + code(fields) + ".png", "image/png");
			break;
		case "/api/download":
			file(exchange, "frames/" + fields.get("content_code") + ".zip", "application/zip");
			break;
		case "/api/frame_post":
			json(exchange, 1, "Posted", "[]");
			break;
		case "/api/cp_post":
			json(exchange, 1, "Entered the campaign", "{\"action\":[{\"link\":\"http://localhost:" + HTTP_PORT
					+ "/campaign/result/" + token + "\",\"text\":\"See the result\"}]}");
			break;
		// Unlike a real OAuth 1.0a provider, neither endpoint checks a consumer key, signature or
		// verifier. Any request gets a fresh random token, and its secret is that token with "s"
		// in front.
		case "/twitter/oauth/request_token":
			form(exchange, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
			break;
		case "/twitter/oauth/access_token":
			form(exchange, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&user_id=1&screen_name=mangacamera");
			break;
		// Unlike an OAuth 2.0 token endpoint, this checks no client credentials, grant_type or
		// redirect_uri. Only a missing or empty code fails, with 400 invalid_grant. Any other code
		// gets a new bearer token.
		case "/oauth2/access_token":
			if (fields.get("code") == null || "".equals(fields.get("code"))) {
				send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json", ("{\"access_token\": \"" + token + "\", \"token_type\": \"bearer\"}")
						.getBytes(StandardCharsets.UTF_8));
			}
			break;
		case "/app/RegDevice_android.php":
			send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			break;
		default:
			if (path.startsWith("/images/")) {
				file(exchange, path.substring(1), "image/png");
				break;
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String code(Map<String, String> fields) {
		return fields.containsKey("content_code") ? fields.get("content_code") : fields.get("frame_code");
	}

	private String data(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The object under key at the top level of a JSON object of objects, or null. */
	private static String jsonObject(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(String.valueOf(key)) + "\"\\s*:\\s*(\\{[^{}]*\\})").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private void json(HttpExchange exchange, int result, String message, String data) throws IOException {
		String body = "{\"meta\":{\"result\":" + result + ",\"message\":\"" + message + "\"},\"data\":" + data.trim() + "}";
		send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private void form(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange, String name, String type) throws IOException {
		File f = new File(dataDir, name);
		if (f.isFile()) {
			send(exchange, 200, type, Files.readAllBytes(f.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static void parseForm(String text, Map<String, String> fields) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			if (headers.contains("filename=")) {
				files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}
}
