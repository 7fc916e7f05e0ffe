/*
 * Groups comparisons joined by "or" as the children of a node that has no property and no value.
 */
package com.ibm.team.jfs.app.query.ast;

import java.util.List;

/**
 * Comparisons joined by "or".
 */
public class Union extends Node {

	private final List<Node> children;

	public Union(List<Node> children) {
		super(null, null);
		this.children = children;
	}

	@Override
	public List<Node> getChildren() {
		return children;
	}
}
