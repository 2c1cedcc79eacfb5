/*
 * Mixin that lets an implementer make authenticated HttpRequests by supplying only a client id,
 * secret and SSO server. getSSOClient builds one SSOClient per distinct id, secret and server and
 * keeps it in a static map shared by all implementers. getClientToken asks that client for a
 * client-credentials token. The four builders put the token in a Bearer Authorization header next
 * to a JSON Content-Type.
 */
package link.common.api.sso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import link.common.api.http.HttpRequest;
import link.common.api.http.constant.ContentTypes;

import net.bingosoft.oss.ssoclient.SSOClient;
import net.bingosoft.oss.ssoclient.SSOConfig;
import net.bingosoft.oss.ssoclient.model.AccessToken;

public interface SSOClientImpl {
	/**
	 * Interface fields are implicitly public static final, so this cache is one map for the whole
	 * JVM. It is keyed by "id|secret|server" after the server's trailing slash is removed.
	 */
	static Map<String,SSOClient> clients = new ConcurrentHashMap<String,SSOClient>();
	String getClientId();
	String getClientSecret();
	String getSSOServer();
	
	default boolean isEmpty(String content) {
		return null == content || "".equals(content);
	}
	
	default SSOClient getSSOClient() {
		String clientId = getClientId();
		String clientSecret = getClientSecret();
		// Trimming first makes "srv/" and "srv" share one cache entry, and yields endpoints like
		// "srv/oauth2/token" rather than "srv//oauth2/token".
		String ssoServer = formatUrl(getSSOServer());
		if ( isEmpty(clientId) || isEmpty(clientSecret) || isEmpty(ssoServer)) {
			return null;
		}
		String key = clientId + "|" + clientSecret + "|" + ssoServer;
		if (clients.containsKey(key)) {
			return clients.get(key);
		}
		SSOConfig config = new SSOConfig();
		config.setClientId(clientId);
		config.setClientSecret(clientSecret);
		config.setTokenEndpointUrl(ssoServer + "/oauth2/token");
		config.setPublicKeyEndpointUrl(ssoServer + "/publickey");
		
		SSOClient ssoClient = new SSOClient(config);
		clients.put(key, ssoClient);
	
		return ssoClient;
	}
	
	default String formatUrl(String url) {
		if (null == url) {
			return null;
		}
		// Removes one trailing slash only, so "srv//" becomes "srv/".
		return url.endsWith("/") ? url.substring(0,url.length()-1) : url;
	}
	
	/**
	 * 获取令牌
	 */
	default String getClientToken() {
		// Fetches a token on every call. The builders call this once while building, so the header
		// holds the token current at build time, not at connect time.
		SSOClient ssoClient = getSSOClient();
		AccessToken token = ssoClient.obtainAccessTokenByClientCredentials();
        return token.getAccessToken();
	}
	
	/**
	 * 获取对应的请求方法
	 */
	
	default HttpRequest postRequest(String url) {
		// addHeader stores into a map, so a later addHeader with the same key on the returned
		// request replaces either preset header.
		return HttpRequest.post(url)
        		.addHeader("Content-Type", ContentTypes.JSON.value())
        		.addHeader("Authorization","Bearer " + getClientToken());
	}
	
	default HttpRequest getRequest(String url) {
		return HttpRequest.get(url)
        		.addHeader("Content-Type", ContentTypes.JSON.value())
        		.addHeader("Authorization","Bearer " + getClientToken());
	}
	
	default HttpRequest putRequest(String url) {
		return HttpRequest.put(url)
        		.addHeader("Content-Type", ContentTypes.JSON.value())
        		.addHeader("Authorization","Bearer " + getClientToken());
	}
	
	default HttpRequest deleteRequest(String url) {
		return HttpRequest.delete(url)
        		.addHeader("Content-Type", ContentTypes.JSON.value())
        		.addHeader("Authorization","Bearer " + getClientToken());
	}
}
