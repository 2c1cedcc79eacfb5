/*
 * Builds one HTTP call over HttpURLConnection and returns its outcome as an HttpResponse. Callers
 * start from a static factory or the constructor and chain setters for headers, query params, body
 * and timeouts. They then call connect, which builds the final URL, configures the connection,
 * writes a body for POST or PUT, and reads the reply only on a 2xx status. A redirect is followed
 * by rewriting this object's url, clearing its params, bumping deep and calling connect again, so
 * afterwards the request no longer holds the caller's values. Errors are logged, never thrown, and
 * show up as status 0 or a response without content.
 */
package link.common.api.http;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import link.common.api.http.constant.Methods;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求
 */
public class HttpRequest {

	/**
	 * Kept only for callers; connect never reads it.
	 */
	private String id;
	private String url;
	/**
	 * GET unless a factory or setMethod changes it; connect sends the enum name as the HTTP verb.
	 */
	private Methods method = Methods.GET;
	/**
	 * Copied onto the connection after the built-in User-agent, so an entry under that exact key
	 * replaces it.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * URL-encoded into the query string for every method, POST and PUT included; HashMap iteration
	 * decides their order in the URL.
	 */
	private Map<String,String> params = new HashMap<String,String>();
	/**
	 * Sent only for POST and PUT and only when non-null; a String goes out as-is, any other object
	 * as fastjson JSON.
	 */
	private Object content;
	/**
	 * Milliseconds, passed straight to HttpURLConnection, where 0 means no timeout.
	 */
	private int connectTimeout = 6000;
	private int readTimeout = 6000;
	/**
	 * Counts redirects already followed in this chain; connect stops following once it reaches 10.
	 */
	private int deep = 0;//重定向深度
	
	private Logger log = LoggerFactory.getLogger(HttpRequest.class);
	
	public static HttpRequest get(String url) {
		HttpRequest request = new HttpRequest(url);
		request.setMethod(Methods.GET);
		return request;
	}
	
	public static HttpRequest post(String url) {
		HttpRequest request = new HttpRequest(url);
		request.setMethod(Methods.POST);
		return request;
	}
	
	public static HttpRequest put(String url) {
		HttpRequest request = new HttpRequest(url);
		request.setMethod(Methods.PUT);
		return request;
	}
	
	public static HttpRequest delete(String url) {
		HttpRequest request = new HttpRequest(url);
		request.setMethod(Methods.DELETE);
		return request;
	}
	
	public HttpRequest(String url) {
		this.url = url;
	}
	
	
	public String getId() {
		return id;
	}
	public HttpRequest setId(String id) {
		this.id = id;
		return this;
	}
	public String getUrl() {
		return url;
	}
	public HttpRequest setUrl(String url) {
		this.url = url;
		return this;
	}
	public Methods getMethod() {
		return method;
	}
	public HttpRequest setMethod(Methods method) {
		this.method = method;
		return this;
	}
	public Map<String, String> getHeaders() {
		return headers;
	}
	public HttpRequest addHeader(String key,String value) {
		this.headers.put(key, value);
		return this;
	}
	public HttpRequest addHeaders(Map<String, String> headers) {
		if (null != headers) {
			this.headers.putAll(headers);
		}
		return this;
	}
	public Map<String, String> getParams() {
		return params;
	}
	public HttpRequest addParam(String key,String value) {
		this.params.put(key,value);
		return this;
	}
	public HttpRequest addParams(Map<String, String> params) {
		if (null != params) {
			this.params.putAll(params);
		}
		return this;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public HttpRequest setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	public HttpRequest setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
	public Object getContent() {
		return content;
	}
	public HttpRequest setContent(Object content) {
		this.content = content;
		return this;
	}
	
	public int getDeep() {
		return deep;
	}
	public HttpRequest setDeep(int deep) {
		this.deep = deep;
		return this;
	}
	/**
	 * Always returns a new HttpResponse. Status stays 0 for a null or empty url or when the
	 * connection cannot be opened, and any later exception forces it to 0. Content is set only for
	 * 2xx.
	 */
	public HttpResponse connect() {
		HttpResponse response = new HttpResponse();
		String strUrl = this.getUrl();
		if (null == strUrl || "".equals(strUrl)) {
			return response;
		}
		if (!strUrl.startsWith("http")) {
			strUrl = "http://" + strUrl;
		}
		// formatParams leaves a trailing "&" that is cut here. For example, {a=1, b=x y} gives
		// "a=1&b=x+y&" and then "a=1&b=x+y". That string is joined with "&" when the url already
		// has a "?" and with "?" otherwise.
		if (!"".equals(formatParams(this.getParams(),"&")) ) {
			String params = formatParams(this.getParams(),"&");
			if (params.endsWith("&")) {
				params = params.substring(0,params.length() - 1);
			}
			strUrl += (strUrl.contains("?") ? "&" : "?") + params;
		}
		if (log.isDebugEnabled()) {
			log.debug("request url:" + strUrl);
		}
		URL url = null;
		HttpURLConnection connection = null;
		try {
			url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				ignoreCert((HttpsURLConnection) connection);
			}
			connection.setRequestMethod(this.getMethod().toString());
			connection.setConnectTimeout(this.getConnectTimeout());
			connection.setReadTimeout(this.getReadTimeout());
			// Redirects are handled below by hand. The static call also turns off automatic
			// following as the default for HttpURLConnection objects created afterwards in the
			// same JVM.
			connection.setInstanceFollowRedirects(false);
			HttpURLConnection.setFollowRedirects(false);
			connection.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36");
		} catch (Exception e) {
			log.error("连接异常：" + e.getMessage(),e);
			return response;
		}
		
		for (Entry<String, String> entry : getHeaders().entrySet()) {
			if (log.isDebugEnabled()) {
				// 不在日志中输出令牌
				log.debug("request header:" + entry.getKey() + "="
						+ ("Authorization".equalsIgnoreCase(entry.getKey()) ? "******" : entry.getValue()));
			}
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream in = null;
		PrintWriter print = null;
		try {
			// GET and DELETE never send a body even if content is set. getOutputStream opens the
			// connection itself, so the later connect() does nothing further in that case.
			if ( (this.getMethod().equals(Methods.POST) || this.getMethod().equals(Methods.PUT) )
					&& null !=getContent()) {
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// The body is written as UTF-8. No Content-Type is set here, so callers must add
				// one as a header, as the SSO request builders do.
				print =new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
				String content = formatContent(this.getContent());
				if (log.isDebugEnabled()) {
					log.debug("request content:" + content);
				}
				print.print(content);
				print.flush(); 
			}
			connection.connect();//连接
			// getResponseCode sends the request if needed and blocks until the status line
			// arrives, bounded by the read timeout.
			response.setStatus(connection.getResponseCode());
			
			// The body is read only for 2xx, in 1024-byte chunks, so any other status leaves the
			// response content null.
			if (response.ok()) {
				in = new BufferedInputStream(connection.getInputStream());
				byte[] buffer = new byte[1024];  
				int n;  
				while((n=in.read(buffer)) !=-1){
				  out.write(buffer,0,n);          
				}
				response.setContent(out.toByteArray());
				if (log.isDebugEnabled()) {
					log.debug(String.format("request return: [%d] %s", response.getStatus(),response.getContent()));
				}
			} else if (response.is3XX()) {
				// 重定向url
				String location = connection.getHeaderField("Location");
				if (log.isDebugEnabled()) {
					log.debug(String.format("redirect url : %s" , location));
				}
				// After ten redirects, or when Location is missing or empty, the 3xx status is
				// returned with no content and only an error log.
				if (null != location 
						&& !location.isEmpty()
						&& this.getDeep() < 10) {
					// 重定向地址已带着参数，相对地址按当前地址解析
					this.getParams().clear();
					// Here url is the local URL built above, not the string field, so a relative
					// Location such as "/next" keeps the current scheme and host. The nested
					// call's response is returned as is, and this call's finally block still
					// closes its own streams.
					return this.setUrl(new URL(url, location).toString()).setDeep(this.getDeep() + 1).connect();
				} else {
					log.error(String.format("request error: [%d] %s" , response.getStatus(),this.getUrl()));
				}
			} else {
				log.error(String.format("request error: [%d] %s" , response.getStatus(),this.getUrl()));
			}
		} catch (Exception e) {
			// Overrides any status already read, so a failure while reading a 2xx body returns
			// status 0 without content.
			log.error("发送 请求出现异常：" + e.getMessage(),e);
			response.setStatus(0);
		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (null != out) {
					out.close();
				}
				if (null != print) {
					print.close();
				}
			} catch (IOException e) {
				log.error("关闭请求出现异常：" + e.getMessage(),e);
			}
		}
		return response;
	}
	
	/**
	 * Produces key=value pairs each followed by split, the last one included; a null or empty map
	 * yields "".
	 */
	private String formatParams(Map<String, String> preParams ,String split) {
		StringBuffer sb = new StringBuffer();
		if (null != preParams && preParams.size() > 0) {
			for (Entry<String, String> entry : preParams.entrySet()) {
				sb .append(encode(entry.getKey())).append("=")
					.append(encode(entry.getValue()))
					.append(split);
			}
		}
		return sb.toString();
	}
	
	/**
	 * String.valueOf turns a null key or value into the text "null" before encoding. Spaces become
	 * "+", as URLEncoder does for form data.
	 */
	private String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Strings are sent unquoted. Other objects go through fastjson, and if that throws, their
	 * toString is sent instead.
	 */
	private String formatContent(Object content) {
		if (null == content) {
			return "";
		}
		try {
			if (content instanceof String) {
				return content.toString();
			} else {
				return JSON.toJSONString(content);
			}
		} catch (Exception e) {
			return content.toString();
		}
		
	}
	
	private void ignoreCert(HttpsURLConnection connection) {
		try {
		    connection.setHostnameVerifier(HOST_VERIFY);
		    SSLContext sc = SSLContext.getInstance("TLS");
		    sc.init(null, trustAllCerts, new SecureRandom());
		    connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private HostnameVerifier HOST_VERIFY = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
	    }
	};
	private TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	    public X509Certificate[] getAcceptedIssuers() {
	        return new X509Certificate[0];
	    }

	    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	    }

	    public void checkServerTrusted(X509Certificate[] chain, String authType) {
	    }
	} };
}
