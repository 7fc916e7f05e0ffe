/*
 * Parses a query text into a Query by recursive descent over one cursor. The public method resets
 * the text and position, and then comparison(), expect(), keyword() and atEnd() each skip
 * whitespace and move position past what they match. That state lives in fields, so one instance
 * parses one query at a time. If any comparison is joined by "or", the whole list becomes a single
 * Union, so a="1" and b="2" or c="3" yields one Union of all three.
 */
package com.ibm.team.jfs.app.query;

import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.Eqw;
import com.ibm.team.jfs.app.query.ast.Gte;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Union;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses queries such as foaf:nick="a*" and since>="2024-05-01T00:00:00Z"^^xsd:dateTime limit 10.
 * Comparisons are joined by "and", or by "or", which makes a Union of them.
 */
public class QueryHelper {

	/**
	 * A property name with an optional prefix, as in foaf:nick.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.-]*(:[\\w.-]+)?"); //$NON-NLS-1$
	/**
	 * A double-quoted string with backslash escapes, or a <URI>, optionally followed by ^^ and a
	 * datatype written as a <URI> or a prefixed name.
	 */
	private static final Pattern VALUE = Pattern.compile("(\"(\\\\.|[^\"\\\\])*\"|<[^>]*>)(\\^\\^(<[^>]*>|[A-Za-z_][\\w.-]*(:[\\w.-]+)?))?"); //$NON-NLS-1$
	private static final Pattern NUMBER = Pattern.compile("\\d+"); //$NON-NLS-1$

	private String text;
	private int position;

	/**
	 * Parses a query that is not URL-encoded.
	 */
	public Query parseInputQueryUnencoded(String query) throws InvalidQuerySyntax {
		text = query;
		position = 0;
		List<Node> comparisons = new ArrayList<Node>();
		boolean union = false;
		// 0 stands for no limit in the Query that is built.
		int limit = 0;
		comparisons.add(comparison());
		while (!atEnd()) {
			if (keyword("and")) { //$NON-NLS-1$
				comparisons.add(comparison());
			} else if (keyword("or")) { //$NON-NLS-1$
				union = true;
				comparisons.add(comparison());
			} else if (keyword("limit")) { //$NON-NLS-1$
				// The limit must be the last clause. A digit run beyond int range makes parseInt
				// throw NumberFormatException rather than InvalidQuerySyntax.
				limit = Integer.parseInt(expect(NUMBER, "a number")); //$NON-NLS-1$
				if (!atEnd())
					throw error("the end of the query"); //$NON-NLS-1$
			} else {
				throw error("and, or, limit or the end of the query"); //$NON-NLS-1$
			}
		}
		List<Node> nodes = comparisons;
		if (union) {
			nodes = new ArrayList<Node>();
			nodes.add(new Union(comparisons));
		}
		return new Query(nodes, limit);
	}

	private Node comparison() throws InvalidQuerySyntax {
		String property = expect(NAME, "a property name"); //$NON-NLS-1$
		skipSpaces();
		// Only = and >= are operators, and the value may follow after whitespace because expect()
		// skips it.
		boolean greaterOrEqual = text.startsWith(">=", position); //$NON-NLS-1$
		if (greaterOrEqual)
			position += 2;
		else if (text.startsWith("=", position)) //$NON-NLS-1$
			position++;
		else
			throw error("= or >="); //$NON-NLS-1$
		String value = expect(VALUE, "a quoted value or a <URI>"); //$NON-NLS-1$
		if (greaterOrEqual)
			return new Gte(property, value);
		// Any * in the raw value makes an Eqw, including one inside a <URI> or a datatype.
		return value.contains("*") ? new Eqw(property, value) : new Eq(property, value); //$NON-NLS-1$
	}

	private String expect(Pattern pattern, String what) throws InvalidQuerySyntax {
		skipSpaces();
		// region with lookingAt anchors the match at position without requiring it to reach the
		// end of the text.
		Matcher matcher = pattern.matcher(text).region(position, text.length());
		if (!matcher.lookingAt())
			throw error(what);
		position = matcher.end();
		return matcher.group();
	}

	private boolean keyword(String word) {
		skipSpaces();
		int end = position + word.length();
		// The match ignores case, and the word must end at whitespace or at the end of the text,
		// so "andy" is not read as "and" followed by y.
		if (text.regionMatches(true, position, word, 0, word.length()) && (end == text.length() || Character.isWhitespace(text.charAt(end)))) {
			position = end;
			return true;
		}
		return false;
	}

	private boolean atEnd() {
		skipSpaces();
		return position == text.length();
	}

	private void skipSpaces() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position)))
			position++;
	}

	/**
	 * position is where the unmatched token begins, after any spaces have been skipped.
	 */
	private InvalidQuerySyntax error(String expected) {
		return new InvalidQuerySyntax("Expected " + expected + " at position " + position + " of the query"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
