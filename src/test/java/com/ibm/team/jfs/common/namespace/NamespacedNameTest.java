/*
 * Checks how a full name splits into a namespace and a local name. It splits at a hash when there
 * is one, else at the last slash. A name with neither separator is refused.
 */
package com.ibm.team.jfs.common.namespace;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class NamespacedNameTest {

    @Test
    public void splitsAtTheLastHashElseTheLastSlash() throws Exception {
        // The hash wins over the later slash, so the slash stays inside the local name.
        NamespacedName hashed = new NamespacedName("http://a/b#c/d");
        assertEquals("http://a/b#", hashed.getNamespace());
        assertEquals("c/d", hashed.getName());
        assertEquals("http://a/b#c/d", hashed.toString());

        NamespacedName slashed = new NamespacedName(new URI("http://xmlns.com/foaf/0.1/nick"));
        assertEquals("http://xmlns.com/foaf/0.1/", slashed.getNamespace());
        assertEquals("foaf:nick", slashed.toQName("foaf"));
        assertEquals(FoafNamespace.FOAF_NICK, slashed);
        assertEquals(new URI("http://xmlns.com/foaf/0.1/nick"), slashed.toURI());
        // Built from parts, the namespace gets a hash added between it and the name.
        assertEquals("urn:x#y", new NamespacedName("urn:x", "y").getFullName());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameWithNoSeparator() {
        new NamespacedName("foo");
    }
}
