/*
 * 替身：SSO 客户端库的访问令牌，只有 SSOClientImpl 调用的成员，不是原厂代码。
 */
package net.bingosoft.oss.ssoclient.model;

public class AccessToken {

	private String accessToken;

	public AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
