package com.ibm.team.jfs.app.query.ast;

import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed query. A comparison names a property and a value, the value kept as written,
 * quotes, brackets and type included.
 */
public abstract class Node {

	private final String propertyName;
	private final String value;

	protected Node(String propertyName, String value) {
		this.propertyName = propertyName;
		this.value = value;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getValue() {
		return value;
	}

	/** The nodes below this one. */
	public List<Node> getChildren() {
		return Collections.emptyList();
	}
}
