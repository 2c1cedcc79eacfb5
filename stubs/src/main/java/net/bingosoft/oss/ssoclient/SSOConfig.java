/*
 * 替身：SSO 客户端库的配置，只有 SSOClientImpl 调用的成员，不是原厂代码。
 */
package net.bingosoft.oss.ssoclient;

public class SSOConfig {

	String clientId;
	String clientSecret;
	String tokenEndpointUrl;
	String publicKeyEndpointUrl;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setTokenEndpointUrl(String tokenEndpointUrl) {
		this.tokenEndpointUrl = tokenEndpointUrl;
	}

	public void setPublicKeyEndpointUrl(String publicKeyEndpointUrl) {
		this.publicKeyEndpointUrl = publicKeyEndpointUrl;
	}
}
