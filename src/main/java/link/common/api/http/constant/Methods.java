/*
 * Lists the HTTP verbs HttpRequest can send; connect passes the constant's name as the request
 * method.
 */
package link.common.api.http.constant;

public enum Methods {
	GET,POST,PUT,DELETE
}
