package com.ibm.team.jfs.app.query.ast;

/**
 * property=value where the value holds a * wildcard
 */
public class Eqw extends Node {

	public Eqw(String propertyName, String value) {
		super(propertyName, value);
	}
}
