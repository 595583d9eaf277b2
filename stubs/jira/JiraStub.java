/*
 * A stand-in for a Jira Cloud site, for the back end's tests and tries on one machine. It is not Jira
 * and ships with no part of the back end. It needs only the JDK:
 *
 *   java stubs/jira/JiraStub.java <port> <data folder> <Jira user> <API token> <keystore file>
 *
 * It serves HTTPS on localhost with a self-signed certificate that it makes at start with keytool, in
 * <keystore file> (PKCS12, password "changeit"); a JVM that calls it names that file as its
 * javax.net.ssl.trustStore. From the JSON files of its data folder it answers:
 * - GET /rest/api/3/user?accountId=X, only with an "Authorization: JWT ..." header: that user of
 *   users.json, without its groups; 404 for an unknown one.
 * - GET /rest/api/3/user/groups?accountId=X: that user's groups, as objects with "name".
 * - GET of any other path P, with Basic authentication of the user and API token given at start (401
 *   otherwise): the file P.json, or 404. An object with "startAt" is a paged list: its array is cut at
 *   the startAt and maxResults asked for, and it answers total, or isLast where it has no total.
 *   "{base}" in a file stands for the stand-in's own https://host:port.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JiraStub {

	static final String STOREPASS = "changeit";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path data = Path.of(args[1]);
		String basic = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
		Path keystore = Path.of(args[4]);

		Files.deleteIfExists(keystore);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "jira", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", STOREPASS, "-keypass", STOREPASS)
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool could not make the certificate");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STOREPASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				answer(exchange, data, basic);
			} catch (Exception e) {
				send(exchange, 500, error(e.toString()));
			}
		});
		server.start();
		System.out.println("Jira stand-in on https://localhost:" + port + " serving " + data);
	}

	@SuppressWarnings("unchecked")
	static void answer(HttpExchange exchange, Path data, String basic) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");

		if (path.equals("/rest/api/3/user") || path.equals("/rest/api/3/user/groups")) {
			if (path.equals("/rest/api/3/user") && (auth == null || !auth.startsWith("JWT "))) {
				send(exchange, 401, error("A JWT is required"));
				return;
			}
			Map<String, Object> user = null;
			for (Object candidate : (List<Object>) parse(Files.readString(data.resolve("users.json")))) {
				if (((Map<String, Object>) candidate).get("accountId").equals(query.get("accountId"))) {
					user = new LinkedHashMap<>((Map<String, Object>) candidate);
				}
			}
			if (user == null) {
				send(exchange, 404, error("No user with accountId " + query.get("accountId")));
				return;
			}
			List<Object> groups = (List<Object>) user.remove("groups");
			if (path.endsWith("/groups")) {
				List<Object> named = new ArrayList<>();
				for (Object group : groups) {
					named.add(Map.of("name", group));
				}
				send(exchange, 200, named);
			} else {
				send(exchange, 200, user);
			}
			return;
		}

		if (!basic.equals(auth)) {
			send(exchange, 401, error("Basic authentication with the Jira user and API token is required"));
			return;
		}
		Path file = data.resolve(path.substring(1) + ".json");
		if (!Files.isRegularFile(file)) {
			send(exchange, 404, error("No resource at " + path));
			return;
		}
		String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
		Object body = parse(Files.readString(file).replace("{base}", base));
		if (body instanceof Map && ((Map<String, Object>) body).containsKey("startAt")) {
			Map<String, Object> page = (Map<String, Object>) body;
			int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
			int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
			String listKey = null;
			for (Map.Entry<String, Object> entry : page.entrySet()) {
				if (listKey == null && entry.getValue() instanceof List) {
					listKey = entry.getKey();
				}
			}
			List<Object> all = (List<Object>) page.get(listKey);
			page.put(listKey, all.subList(Math.min(startAt, all.size()), Math.min(startAt + maxResults, all.size())));
			page.put("startAt", startAt);
			page.put("maxResults", maxResults);
			if (page.containsKey("total")) {
				page.put("total", all.size());
			} else {
				page.put("isLast", startAt + maxResults >= all.size());
			}
		}
		send(exchange, 200, body);
	}

	static Map<String, Object> error(String message) {
		return Map.of("errorMessages", List.of(message));
	}

	static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = write(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// JSON: objects as maps, arrays as lists, numbers as BigDecimal, true, false and null as themselves.

	static Object parse(String text) {
		int[] at = {0};
		return value(text, at);
	}

	static Object value(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return map;
			}
			do {
				skip(s, at);
				String key = (String) value(s, at);
				skip(s, at);
				at[0]++; // the colon
				map.put(key, value(s, at));
				skip(s, at);
			} while (s.charAt(at[0]++) == ',');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return list;
			}
			do {
				list.add(value(s, at));
				skip(s, at);
			} while (s.charAt(at[0]++) == ',');
			return list;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
				char ch = s.charAt(at[0]);
				if (ch == '\\') {
					char esc = s.charAt(++at[0]);
					switch (esc) {
						case 'n' -> sb.append('\n');
						case 't' -> sb.append('\t');
						case 'r' -> sb.append('\r');
						case 'b' -> sb.append('\b');
						case 'f' -> sb.append('\f');
						case 'u' -> {
							sb.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
							at[0] += 4;
						}
						default -> sb.append(esc);
					}
				} else {
					sb.append(ch);
				}
			}
			at[0]++;
			return sb.toString();
		}
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
			at[0]++;
		}
		return new BigDecimal(s.substring(start, at[0]));
	}

	static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
			at[0]++;
		}
	}

	@SuppressWarnings("unchecked")
	static String write(Object value) {
		if (value instanceof Map) {
			List<String> members = new ArrayList<>();
			((Map<String, Object>) value).forEach((k, v) -> members.add(write(k) + ":" + write(v)));
			return "{" + String.join(",", members) + "}";
		}
		if (value instanceof List) {
			List<String> items = new ArrayList<>();
			((List<Object>) value).forEach(v -> items.add(write(v)));
			return "[" + String.join(",", items) + "]";
		}
		if (value instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char ch : ((String) value).toCharArray()) {
				if (ch == '"' || ch == '\\') {
					sb.append('\\').append(ch);
				} else if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
			return sb.append('"').toString();
		}
		return String.valueOf(value);
	}
}
