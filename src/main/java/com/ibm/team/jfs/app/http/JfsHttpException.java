package com.ibm.team.jfs.app.http;

/**
 * Ends the handling of a request with the given HTTP status.
 */
public class JfsHttpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public JfsHttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
