package com.ibm.team.jfs.app.query;

/**
 * A query that does not follow the grammar; the message says where.
 */
public class InvalidQuerySyntax extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidQuerySyntax(String message) {
		super(message);
	}
}
