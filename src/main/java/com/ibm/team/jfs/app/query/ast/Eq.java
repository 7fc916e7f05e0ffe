/*
 * A node for an exact comparison, carrying only a property and its raw value.
 */
package com.ibm.team.jfs.app.query.ast;

/**
 * property=value
 */
public class Eq extends Node {

	public Eq(String propertyName, String value) {
		super(propertyName, value);
	}
}
