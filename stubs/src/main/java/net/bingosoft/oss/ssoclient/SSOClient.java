/*
 * 替身：SSO 客户端库，只有 SSOClientImpl 调用的成员，不是原厂代码。
 * 按 OAuth2 client_credentials 授权向令牌端点 POST 客户端 id 和密钥，从返回的 JSON 中读取 access_token。
 */
package net.bingosoft.oss.ssoclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.bingosoft.oss.ssoclient.model.AccessToken;

public class SSOClient {

	private SSOConfig config;

	public SSOClient(SSOConfig config) {
		this.config = config;
	}

	/**
	 * 以客户端凭证获取令牌，被拒绝时抛出异常
	 */
	public AccessToken obtainAccessTokenByClientCredentials() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(config.tokenEndpointUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(config.clientId, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(config.clientSecret, "UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			if (status != 200) {
				throw new IllegalStateException("获取令牌被拒绝：" + status);
			}
			JSONObject json = JSON.parseObject(connection.getInputStream(), JSONObject.class);
			return new AccessToken(json.getString("access_token"));
		} catch (IOException e) {
			throw new IllegalStateException("获取令牌出现异常：" + e.getMessage(), e);
		}
	}
}
