/*
 * Pairs each content type with its MIME string; only JSON exists.
 */
package link.common.api.http.constant;

public enum ContentTypes {
	JSON("application/json");
	
	private String value;
	
	ContentTypes(String value) {
		this.value = value;
	}
	
	public String value() {
		return value;
	}
}
