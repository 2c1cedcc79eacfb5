package link.common.api.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * 测试用的本机回环服务
 */
class TestServer {

	private static String base;

	static synchronized String base() throws IOException {
		if (null == base) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", TestServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		}
		return base;
	}

	/**
	 * /echo 回显方法、参数、X-Test 头和请求体；/reply 原样返回请求体；/redirect/n 重定向 n 次
	 */
	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		int status = 200;
		byte[] content = String.join(" ", exchange.getRequestMethod(), exchange.getRequestURI().getQuery(),
				exchange.getRequestHeaders().getFirst("X-Test"), body).getBytes("UTF-8");
		if (path.startsWith("/redirect/") && !path.endsWith("/0")) {
			status = 302;
			exchange.getResponseHeaders().set("Location", base + "/redirect/" + (Integer.parseInt(path.substring(10)) - 1));
		} else if ("/missing".equals(path)) {
			status = 404;
		} else if ("/slow".equals(path)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		} else if ("/gbk".equals(path)) {
			content = "你好".getBytes("GBK");
		} else if ("/reply".equals(path)) {
			content = body.getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		exchange.getResponseBody().write(content);
		exchange.close();
	}
}
