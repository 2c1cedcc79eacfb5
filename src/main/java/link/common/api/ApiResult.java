/*
 * Holds the response envelope: an integer code and a typed data payload, set and read as bean
 * properties.
 */
package link.common.api;

/**
 * 接口返回格式 {"code":200,"data":...}
 */
public class ApiResult<T> {

	private int code;
	
	private T data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
