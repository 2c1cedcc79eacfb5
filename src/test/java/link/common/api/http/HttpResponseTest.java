/*
 * Checks how HttpResponse decodes a body: text in a chosen charset, raw bytes, plain JSON as a
 * map, bean or typed list, and the code/data envelope. TestServer's /reply path hands back exactly
 * the text sent, so each case controls the response body directly.
 */
package link.common.api.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HttpResponseTest {

	/**
	 * Public and static, so it can be created and filled reflectively without an outer instance.
	 */
	public static class Item {
		public String name;
	}

	/**
	 * 服务原样返回所发送的内容
	 */
	private HttpResponse reply(String content) throws Exception {
		return HttpRequest.post(TestServer.base() + "/reply").setContent(content).connect();
	}

	@Test
	void readsTextInCharsetAndBytes() throws Exception {
		// /gbk sends GBK bytes with no charset header, so setCharset must be applied before
		// getContent can decode them.
		HttpResponse response = HttpRequest.get(TestServer.base() + "/gbk").connect().setCharset("GBK");
		assertEquals("你好", response.getContent());
		assertArrayEquals("你好".getBytes("GBK"), response.getByteArray());
		assertTrue(response.ok());
		assertFalse(response.is3XX());
	}

	@Test
	void parsesPlainJson() throws Exception {
		// A JSON integer is read back as an Integer, so it equals the boxed int 1.
		assertEquals(1, reply("{\"a\":1}").map().get("a"));
		assertEquals("link", reply("{\"name\":\"link\"}").object(Item.class).name);
		assertEquals(List.of(1, 2), reply("[1,2]").list(Integer.class));
	}

	@Test
	void parsesApiEnvelope() throws Exception {
		HttpResponse response = reply("{\"code\":200,\"data\":{\"name\":\"link\"}}");
		assertTrue(response.apiOk());
		assertEquals("link", response.apiMap().get("name"));
		assertEquals("link", response.apiObject(Item.class).name);
		assertEquals("link", reply("{\"code\":200,\"data\":[{\"name\":\"link\"}]}").apiList(Item.class).get(0).name);
		// apiOk is false for a code other than 200, for a body that is not JSON, and for a 404
		// with no content.
		assertFalse(reply("{\"code\":500}").apiOk());
		assertFalse(reply("text").apiOk());
		assertFalse(HttpRequest.get(TestServer.base() + "/missing").connect().apiOk());
	}
}
