/*
 * A node for a greater-or-equal comparison, carrying only a property and its raw value.
 */
package com.ibm.team.jfs.app.query.ast;

/**
 * property>=value
 */
public class Gte extends Node {

	public Gte(String propertyName, String value) {
		super(propertyName, value);
	}
}
