/*
 * Shows a caller implementing SSOClientImpl, with the command-line arguments as SSO server
 * address, client id and secret. main sends an authorised POST with a JSON map and a GET with a
 * page parameter to /api/users on that server, then prints each response's envelope result.
 */
package example;

import java.util.Collections;

import link.common.api.http.HttpResponse;
import link.common.api.sso.SSOClientImpl;

/**
 * 示例：调用方实现 SSOClientImpl，带着令牌发送请求
 * 参数：SSO 服务地址 客户端id 客户端密钥
 */
public class Example implements SSOClientImpl {

	/**
	 * Positional arguments: index 0 is the server, 1 the client id and 2 the secret. With fewer
	 * than three entries, the getters throw ArrayIndexOutOfBoundsException.
	 */
	private String[] args;

	public Example(String[] args) {
		this.args = args;
	}

	public String getSSOServer() {
		return args[0];
	}

	public String getClientId() {
		return args[1];
	}

	public String getClientSecret() {
		return args[2];
	}

	public static void main(String[] args) {
		Example example = new Example(args);
		String url = example.formatUrl(args[0]) + "/api/users";
		HttpResponse post = example.postRequest(url).setContent(Collections.singletonMap("name", "link")).connect();
		System.out.println("POST apiOk=" + post.apiOk() + " apiMap=" + post.apiMap());
		HttpResponse get = example.getRequest(url).addParam("page", "1").connect();
		System.out.println("GET apiOk=" + get.apiOk() + " apiMap=" + get.apiMap());
	}
}
