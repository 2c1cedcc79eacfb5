/*
 * Runs HttpRequest and HttpResponse end to end against the shared loopback TestServer. It covers
 * query and header building, JSON versus plain bodies, each HTTP method, scheme-less URLs, the
 * redirect limit, HTTPS with a self-signed certificate, and how failures surface only as status
 * codes.
 */
package link.common.api.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestTest {

	@Test
	void getSendsParamsAndHeaders() throws Exception {
		HttpResponse response = HttpRequest.get(TestServer.base() + "/echo").addParam("a", "1").addParams(Map.of("b", "2"))
				.addHeaders(Map.of("X-Test", "x")).connect();
		assertEquals(200, response.getStatus());
		// The echo is method, raw query, X-Test header and body joined by spaces, so the trailing
		// space stands for an empty body. The expected text also pins the parameters in the order
		// they were added.
		assertEquals("GET a=1&b=2 x ", response.getContent());
		// Values are form-encoded as UTF-8: the space becomes +, & becomes %26, and the Chinese
		// character becomes its percent-escaped bytes. A header that was not sent echoes as null.
		assertEquals("GET v=a+b%26%E4%B8%AD null ", HttpRequest.get(TestServer.base() + "/echo").addParam("v", "a b&中").connect().getContent());
	}

	@Test
	void postSendsObjectAsJsonAndPutSendsString() throws Exception {
		// A non-string content is serialised to JSON, while a String is sent as is. The non-ASCII
		// case must round-trip because the server decodes the body as UTF-8.
		assertEquals("POST null null {\"name\":\"link\"}",
				HttpRequest.post(TestServer.base() + "/echo").setContent(Map.of("name", "link")).connect().getContent());
		assertEquals("PUT null null plain", HttpRequest.put(TestServer.base() + "/echo").setContent("plain").connect().getContent());
		assertEquals("PUT null null 中文", HttpRequest.put(TestServer.base() + "/echo").setContent("中文").connect().getContent());
	}

	@Test
	void deleteIsSent() throws Exception {
		assertEquals("DELETE null null ", HttpRequest.delete(TestServer.base() + "/echo").connect().getContent());
	}

	@Test
	void urlWithoutSchemeIsSentAsHttp() throws Exception {
		assertEquals(200, HttpRequest.get(TestServer.base().substring("http://".length()) + "/echo").connect().getStatus());
	}

	@Test
	void redirectsAreFollowedTenDeep() throws Exception {
		// Each /redirect/n answers 302 towards /redirect/n-1 until n is 0. Ten hops therefore end
		// in 200, while an eleventh is not followed and its 302 becomes the status.
		assertEquals(200, HttpRequest.get(TestServer.base() + "/redirect/10").connect().getStatus());
		assertEquals(302, HttpRequest.get(TestServer.base() + "/redirect/11").connect().getStatus());
		// The server carries the query across hops, so both the URL's a=1 and the added b=2 arrive
		// after two redirects. This shows added params are merged into the query of the first
		// request.
		assertEquals("GET a=1&b=2 null ", HttpRequest.get(TestServer.base() + "/redirect/2?a=1").addParam("b", "2").connect().getContent());
	}

	@Test
	void httpsAcceptsSelfSignedCertificate(@TempDir Path dir) throws Exception {
		String store = dir.resolve("test.p12").toString();
		char[] password = "password".toCharArray();
		// keytool writes a fresh self-signed RSA key pair into a temporary PKCS12 store. The HTTPS
		// server below presents it, so the client meets a certificate signed by no known
		// authority.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test", "-keyalg", "RSA",
				"-dname", "CN=test", "-keystore", store, "-storepass", "password").inheritIO().start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), password);
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance("SunX509");
		keyManager.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManager.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", TestServer::handle);
		server.start();
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			String url = "https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/echo";
			assertEquals("GET null null ", HttpRequest.get(url).connect().getContent());
			// The request must accept this certificate while leaving the process-wide default SSL
			// socket factory unchanged.
			assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void failuresGiveStatusWithoutBody() throws Exception {
		// An empty URL cannot be connected and yields status 0 instead of an exception.
		assertEquals(0, HttpRequest.get("").connect().getStatus());
		HttpResponse missing = HttpRequest.get(TestServer.base() + "/missing").connect();
		assertEquals(404, missing.getStatus());
		// A 404 keeps its status, but its content is null rather than the echoed text.
		assertNull(missing.getContent());
		int port;
		// Binding a socket on port 0 and then closing it leaves a port that is most likely unused,
		// so the connect attempt fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertEquals(0, HttpRequest.get("http://localhost:" + port).setConnectTimeout(1000).connect().getStatus());
		// /slow sleeps one second before sending headers, so a 200 ms read timeout gives status 0.
		// /slow/body sends headers and part of the body first, so a timeout while reading the body
		// also gives 0 rather than a partial result.
		assertEquals(0, HttpRequest.get(TestServer.base() + "/slow").setReadTimeout(200).connect().getStatus());
		assertEquals(0, HttpRequest.get(TestServer.base() + "/slow/body").setReadTimeout(200).connect().getStatus());
	}
}
