/*
 * 替身：SSO 服务端，不是原厂服务，只在本机回环地址上监听。
 * POST /oauth2/token：client_credentials 授权，凭证是启动时给定的客户端 id 和密钥时签发随机令牌，否则返回 401。
 * 其他路径：带着它签发的 Bearer 令牌时以 {"code":200,"data":{...}} 回显请求（方法、路径、参数、内容类型、请求体），否则返回 401。
 * 启动：java -cp <classpath> stubs.SSOServer <端口> <clientId> <clientSecret>
 */
package stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SSOServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SSO 替身服务监听于 http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth2/token", exchange -> {
			Map<String, String> form = parse(read(exchange));
			if ("client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
					&& clientSecret.equals(form.get("client_secret"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				JSONObject json = new JSONObject();
				json.put("access_token", token);
				json.put("token_type", "bearer");
				reply(exchange, 200, json);
			} else {
				reply(exchange, 401, null);
			}
		});
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (null == authorization || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
				reply(exchange, 401, null);
				return;
			}
			JSONObject data = new JSONObject();
			data.put("method", exchange.getRequestMethod());
			data.put("path", exchange.getRequestURI().getPath());
			data.put("params", parse(exchange.getRequestURI().getRawQuery()));
			data.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
			data.put("body", read(exchange));
			JSONObject result = new JSONObject();
			result.put("code", 200);
			result.put("data", data);
			reply(exchange, 200, result);
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (null != query && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static String read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = null == json ? new byte[0] : json.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
