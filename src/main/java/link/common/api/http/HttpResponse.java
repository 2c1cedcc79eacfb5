/*
 * Holds the status and raw body bytes that HttpRequest.connect collects, and turns them into text
 * or objects on demand. Every reader starts from getContent, which decodes the bytes with charset,
 * utf-8 unless changed. map, object and list parse the whole body with fastjson, while the api
 * methods first read it as an ApiResult and convert only its data part. ok and is3XX are the
 * status ranges connect uses to choose between reading a body and following a redirect.
 */
package link.common.api.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.common.api.ApiResult;

/**
 * 返回
 */
public class HttpResponse {

	/**
	 * Null unless connect got a 2xx status.
	 */
	private byte[] content;
	
	/**
	 * 0 when no reply was received or sending failed.
	 */
	private int status;
	
	private String charset = "utf-8";

	public int getStatus() {
		return status;
	}

	public HttpResponse setStatus(int status) {
		this.status = status;
		return this;
	}
	
	public HttpResponse setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	public HttpResponse setContent(byte[] content) {
		this.content = content;
		return this;
	}
	
	public byte[] getByteArray() {
		return this.content;
	}

	/**
	 * Returns null when there is no body or the JVM does not support the charset name.
	 */
	public String getContent() {
		try {
			if (null == this.content) {
				return null;
			}
			String text = new String(this.content,this.charset);
			{
				// 校验文档charset编码
				Pattern pattern = Pattern.compile("<head([\\s\\S]*?)>([\\s\\S]*?)<meta([\\s\\S]*?)charset\\s*=(\")?(.*?)\"");
				Matcher matcher = pattern.matcher(text.toLowerCase());
				if (!matcher.find()) {
					return text;
				}
				String tmpCharset = matcher.group(5);
				if (!tmpCharset.startsWith(this.charset)) {
					return text;
				}
			}
			return text;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
	}
	
	public Map<String,Object> apiMap(){
		// The api helpers read the body as an ApiResult and convert only its data part. They
		// expect an object here and in apiObject, and an array in apiList.
		ApiResult<JSONObject> result =  JSON.parseObject(getContent(), ApiResult.class);
		return (Map<String, Object>) result.getData().toJavaObject(Map.class);
	}
	public <T> T apiObject(Class<T> clasz) {
		ApiResult<JSONObject> result =  JSON.parseObject(getContent(), ApiResult.class);
		return  result.getData().toJavaObject(clasz);
	}
	public <T> List<T> apiList(Class<T> clasz) {
		ApiResult<JSONArray> result =  JSON.parseObject(getContent(), ApiResult.class);
		return  result.getData().toJavaList(clasz);
	}
	/**
	 * True only for a 2xx status whose body parses as an ApiResult with code 200; any exception
	 * while parsing counts as false.
	 */
	public boolean apiOk() {
		//先判断是否是成功的请求
		if (  getStatus() >= 200 && getStatus() < 300 ) {
			try {
				//判断是否是符合规范的请求
				ApiResult<JSONObject> result =  JSON.parseObject(getContent(), ApiResult.class);
				return result.getCode() == 200;
			} catch(Exception e) {
				//存在异常情况，不符合规范的请求
				return false;
			}
		}
		return false;
	}
	
	public Map<String,Object> map(){
		return (Map<String, Object>) JSON.parseObject(getContent(), Map.class);
	}
	public <T> T object(Class<T> clasz) {
		return JSON.parseObject(getContent(), clasz);
	}
	public <T> List<T> list(Class<T> clasz) {
		
		return JSON.parseArray(getContent(), clasz);
	}

	/**
	 * 200 through 299 inclusive; connect reads a body only in this range.
	 */
	public boolean ok() {
		return getStatus() >= 200 && getStatus() < 300;
	}
	
	public boolean is3XX() {
		return getStatus() >= 300 && getStatus() < 400;
	}
}
