/*
 * Checks the query parser by parsing text and walking the parsed query's nodes in the order the
 * query visits them. One test reads a conjunction and a disjunction, checking node types, literal
 * values, the limit and the distinct property names. The other feeds a list of malformed inputs,
 * and each one must raise a syntax error whose message gives a position.
 */
package com.ibm.team.jfs.app.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.Eqw;
import com.ibm.team.jfs.app.query.ast.Gte;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Union;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QueryHelperTest {

    /**
     * Copies the nodes in the order forEach visits them, so that the tests can pick nodes by
     * index.
     */
    private static List<Node> nodes(Query query) {
        List<Node> nodes = new ArrayList<Node>();
        query.forEach(nodes::add);
        return nodes;
    }

    @Test
    public void readsComparisonsJoinedByAndOrOr() throws Exception {
        // Joins the comparisons with both lower-case "and" and upper-case "AND". It uses a starred
        // string, a typed literal and a bracketed URI, and ends with a limit clause.
        Query query = new QueryHelper().parseInputQueryUnencoded("foaf:nick=\"a b*\" and since>=\"2024-05-01T00:00:00Z\"^^xsd:dateTime AND foaf:mbox=<mailto:a@b.c> limit 5");
        List<Node> nodes = nodes(query);
        // The starred string is read as a wildcard equality, the dateTime as greater-or-equal, and
        // the URI as a plain equality.
        assertTrue(nodes.get(0) instanceof Eqw && nodes.get(1) instanceof Gte && nodes.get(2) instanceof Eq);
        // Each value keeps its quotes, type suffix or angle brackets exactly as written.
        assertEquals("\"a b*\"", nodes.get(0).getValue());
        assertEquals("\"2024-05-01T00:00:00Z\"^^xsd:dateTime", nodes.get(1).getValue());
        assertEquals("<mailto:a@b.c>", nodes.get(2).getValue());
        assertEquals(5, query.getLimit());
        // Property names come back once each, in the order they first appear.
        assertEquals(Arrays.asList("foaf:nick", "since", "foaf:mbox"), new ArrayList<String>(query.getDistinctPropertyNames()));

        Query union = new QueryHelper().parseInputQueryUnencoded("foaf:nick=\"a\" or foaf:nick=\"b\"");
        assertTrue(nodes(union).get(0) instanceof Union);
        // The parse gives three nodes in all: the union plus its two comparisons.
        assertEquals(3, nodes(union).size());
        // Both branches name the same property, so only one distinct name is left.
        assertEquals(1, union.getDistinctPropertyNames().size());
        // With no limit clause the limit reads as zero.
        assertEquals(0, union.getLimit());
    }

    @Test
    public void refusesWhatTheGrammarLacks() {
        // Each input lacks something the grammar needs: empty text, a missing operator, an
        // unsupported less-than, an unquoted value, an unclosed quote, a missing joining word, a
        // dangling "and", a non-numeric limit, and a limit that is not last.
        for (String bad : new String[] {"", "foaf:nick", "foaf:nick<\"a\"", "foaf:nick=a", "foaf:nick=\"a", "foaf:nick=\"a\" foaf:name=\"b\"",
                "foaf:nick=\"a\" and", "foaf:nick=\"a\" limit x", "foaf:nick=\"a\" limit 2 and foaf:name=\"b\""}) {
            try {
                new QueryHelper().parseInputQueryUnencoded(bad);
                fail("taken: " + bad);
            } catch (InvalidQuerySyntax expected) {
                // The parser's message is used as the assertion text, so a failure shows what was
                // reported.
                assertTrue(expected.getMessage(), expected.getMessage().contains("at position"));
            }
        }
    }
}
