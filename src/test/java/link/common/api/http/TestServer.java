/*
 * Runs one loopback HTTP server shared by all HTTP tests, started lazily on the first base() call.
 * Its single handler chooses by path between echoing the request, returning the body, relative
 * redirects, a 404, delays and GBK text.
 */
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

	/**
	 * Synchronized so that tests calling it at the same time create only one server.
	 */
	static synchronized String base() throws IOException {
		if (null == base) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", TestServer::handle);
			// A cached pool gives each exchange a thread, so a sleeping /slow request does not
			// hold up other requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		}
		return base;
	}

	/**
	 * /echo 回显方法、参数、X-Test 头和请求体；/reply 原样返回请求体；/redirect/n 带着参数以相对地址重定向 n 次；
	 * /slow/body 先送出部分内容再停顿
	 */
	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		int status = 200;
		// String.join writes null parts as the text null, so a GET with no query and no X-Test
		// header echoes "GET null null " with an empty body.
		byte[] content = String.join(" ", exchange.getRequestMethod(), query,
				exchange.getRequestHeaders().getFirst("X-Test"), body).getBytes("UTF-8");
		if (path.startsWith("/redirect/") && !path.endsWith("/0")) {
			status = 302;
			// substring(10) drops "/redirect/", so /redirect/3?a=1 points to the relative
			// /redirect/2?a=1, keeping the raw query.
			exchange.getResponseHeaders().set("Location", "/redirect/" + (Integer.parseInt(path.substring(10)) - 1) + (null == query ? "" : "?" + query));
		} else if ("/missing".equals(path)) {
			status = 404;
		} else if (path.startsWith("/slow")) {
			if ("/slow/body".equals(path)) {
				// A length of 0 selects chunked streaming: the echo is flushed, then the handler
				// sleeps and closes, so the client times out mid-body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(content);
				exchange.getResponseBody().flush();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if ("/slow/body".equals(path)) {
				exchange.close();
				return;
			}
		} else if ("/gbk".equals(path)) {
			content = "你好".getBytes("GBK");
		} else if ("/reply".equals(path)) {
			content = body.getBytes("UTF-8");
		}
		// -1 tells HttpServer that no body follows; it applies when content is empty, as for
		// /reply with an empty request body.
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		exchange.getResponseBody().write(content);
		exchange.close();
	}
}
