package com.ibm.team.jfs.app.query.ast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed query: its nodes and its result limit (0 for none).
 */
public class Query implements Iterable<Node> {

	private final List<Node> nodes;
	private final int limit;

	public Query(List<Node> nodes, int limit) {
		this.nodes = nodes;
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Walks every node, each before the nodes below it.
	 */
	public Iterator<Node> iterator() {
		List<Node> all = new ArrayList<Node>();
		collect(nodes, all);
		return all.iterator();
	}

	private static void collect(List<Node> nodes, List<Node> all) {
		for (Node node : nodes) {
			all.add(node);
			collect(node.getChildren(), all);
		}
	}

	/**
	 * Each property the query compares, once.
	 */
	public Set<String> getDistinctPropertyNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Node node : this) {
			if (node.getPropertyName() != null)
				names.add(node.getPropertyName());
		}
		return names;
	}
}
