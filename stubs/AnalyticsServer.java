/*
 * Stand-in for the analytics server, which cannot be had here. It serves the two calls that the
 * SDK makes, on 127.0.0.1 only:
 *   POST /i/V1/updateDeviceMetaData  records the device's heartbeat and metadata
 *   GET  /o/profile                  answers the profiles of the requesting device
 * The profiles are a JSON file (an array of profile objects with a "did"), read on each request.
 * Run: java stubs/AnalyticsServer.java PORT PROFILES_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsServer {

	private final HttpServer server;
	private final String profilesFile;
	/** The last heartbeat form of each device. */
	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

	public AnalyticsServer(int port, String profilesFile) throws IOException {
		this.profilesFile = profilesFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/i/V1/updateDeviceMetaData", this::heartBeat);
		server.createContext("/o/profile", this::profile);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void heartBeat(HttpExchange exchange) throws IOException {
		Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String deviceId = form.get("device_id");
		boolean ok = usable(form.get("app_key")) && usable(deviceId);
		if (ok) {
			devices.put(deviceId, form);
		}
		System.out.println("analytics server: heartbeat " + (ok ? "recorded" : "refused") + " for device " + deviceId + ": " + form);
		answer(exchange, 200, "{\"result\":\"" + (ok ? "Success" : "Failure") + "\"}");
	}

	private void profile(HttpExchange exchange) throws IOException {
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		if (!usable(query.get("app_key"))) {
			answer(exchange, 401, "");
			return;
		}
		String deviceId = value(query.getOrDefault("args", "{}"), "device_id");
		List<String> found = new ArrayList<>();
		for (String profile : parts(new String(Files.readAllBytes(Paths.get(profilesFile)), StandardCharsets.UTF_8))) {
			if (deviceId != null && deviceId.equals(value(profile, "did"))) {
				found.add(profile);
			}
		}
		System.out.println("analytics server: " + found.size() + " profile(s) for device " + deviceId);
		answer(exchange, 200, "[" + String.join(",", found) + "]");
	}

	private static boolean usable(String value) {
		return value != null && value.length() > 0 && !value.equals("null");
	}

	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : (text == null ? "" : text).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The top-level parts of a JSON array or object: its elements, or its "key":value members. */
	private static List<String> parts(String json) {
		List<String> parts = new ArrayList<>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{' || c == '[') {
				if (depth++ == 0) start = i + 1;
			} else if ((c == '}' || c == ']') && --depth == 0 || c == ',' && depth == 1) {
				String part = json.substring(start, i).trim();
				if (part.length() > 0) parts.add(part);
				start = i + 1;
			}
		}
		return parts;
	}

	/** The value of a top-level member of a JSON object, unquoted; null when it has none. */
	private static String value(String object, String key) {
		for (String member : parts(object)) {
			if (member.startsWith("\"" + key + "\"")) {
				String value = member.substring(member.indexOf(':') + 1).trim();
				return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		AnalyticsServer server = new AnalyticsServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("analytics server: listening on http://127.0.0.1:" + server.getPort() + ", profiles from " + args[1]);
	}
}
