package com.ibm.team.jfs.users.service.serialize.internal;

/**
 * A user representation that cannot be read, such as one missing a required property.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializeException(String message) {
		super(message);
	}

	public SerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
