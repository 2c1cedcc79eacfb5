/*
 * Tests SSOClientImpl against a fresh SSOServer started per test with its own client id and the
 * secret "secret". It covers building and sharing the SSOClient, getting a token that server
 * accepts, failure on a wrong secret, and the JSON type and bearer token on the request helpers.
 */
package link.common.api.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import link.common.api.http.HttpRequest;
import link.common.api.http.HttpResponse;
import net.bingosoft.oss.ssoclient.SSOClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.SSOServer;

class SSOClientImplTest {

	private HttpServer server;

	/**
	 * 启动只认 clientId 和 secret 的 SSO 替身服务，返回其地址
	 */
	private String serve(String clientId) throws IOException {
		// Port 0 lets the system pick a free port. The server is kept in a field so that stop can
		// shut it down after each test.
		server = SSOServer.start(0, clientId, "secret");
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		// Every test must call serve first; otherwise server is still null here and this throws
		// NullPointerException.
		server.stop(0);
	}

	/**
	 * 调用方的实现
	 */
	private SSOClientImpl caller(String clientId, String clientSecret, String ssoServer) {
		return new SSOClientImpl() {
			public String getClientId() {
				return clientId;
			}
			public String getClientSecret() {
				return clientSecret;
			}
			public String getSSOServer() {
				return ssoServer;
			}
		};
	}

	@Test
	void buildsOneClientPerClientId() throws Exception {
		// Each test uses its own client id, because clients are shared per id, as the assertSame
		// below shows.
		String sso = serve("build");
		// An empty client id, a null secret or an empty server address each gives null instead of
		// a client.
		assertNull(caller("", "secret", sso).getSSOClient());
		assertNull(caller("build", null, sso).getSSOClient());
		assertNull(caller("build", "secret", "").getSSOClient());
		SSOClient client = caller("build", "secret", sso + "/").getSSOClient();
		// The same instance comes back for the same client id, even though the two addresses
		// differ by a trailing slash.
		assertSame(client, caller("build", "secret", sso).getSSOClient());
		// The shared client was built with the trailing slash, yet getting a token does not throw.
		// So the address must be normalised before the token path is added; a doubled slash would
		// miss /oauth2/token and get 401.
		caller("build", "secret", sso + "/").getClientToken();
	}

	@Test
	void obtainsClientTokenThatServerAccepts() throws Exception {
		String sso = serve("token");
		String token = caller("token", "secret", sso).getClientToken();
		// The server accepts only tokens it issued itself, so a 200 proves the token came from its
		// token endpoint.
		assertEquals(200, HttpRequest.get(sso + "/api").addHeader("Authorization", "Bearer " + token).connect().getStatus());
	}

	@Test
	void wrongSecretFails() throws Exception {
		SSOClientImpl caller = caller("wrong", "other", serve("wrong"));
		// The server answers 401 to the wrong secret, and SSOClient turns that into an
		// IllegalStateException that passes out of getClientToken.
		assertThrows(IllegalStateException.class, caller::getClientToken);
	}

	@Test
	void authorizedRequestsCarryJsonTypeAndToken() throws Exception {
		String sso = serve("requests");
		SSOClientImpl caller = caller("requests", "secret", sso);
		String url = sso + "/api/items";
		// Each helper is sent with no content: the echoed body is empty, yet Content-Type is still
		// application/json. apiOk also shows the token was accepted, since an unauthorised request
		// gets a bare 401.
		for (HttpRequest request : List.of(caller.postRequest(url), caller.getRequest(url), caller.putRequest(url), caller.deleteRequest(url))) {
			HttpResponse response = request.addParam("page", "1").connect();
			assertTrue(response.apiOk());
			assertEquals(Map.of("method", request.getMethod().toString(), "path", "/api/items", "params", Map.of("page", "1"),
					"contentType", "application/json", "body", ""), response.apiMap());
		}
		HttpResponse post = caller.postRequest(url).setContent(Map.of("name", "link")).connect();
		// A map content arrives as its JSON text.
		assertEquals("{\"name\":\"link\"}", post.apiMap().get("body"));
	}
}
