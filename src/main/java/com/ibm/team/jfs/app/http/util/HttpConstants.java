/*
 * Lists the HTTP request methods as an enum nested in a constants class.
 */
package com.ibm.team.jfs.app.http.util;

public class HttpConstants {

	public enum HttpMethod {
		GET, HEAD, PUT, POST, DELETE, OPTIONS, TRACE
	}
}
