/*
 * Holds the FOAF namespace URI, its usual prefix and four property names built on it. Since ROOT
 * ends in '/', NamespacedName keeps it unchanged, so FOAF_NAME's full name is ROOT followed by
 * "name".
 */
package com.ibm.team.jfs.common.namespace;

/**
 * Constants related to the FOAF Namespace
 *
 *
 */
final public class FoafNamespace {

    public static final String ROOT = "http://xmlns.com/foaf/0.1/";
    public static final String PREFIX = "foaf";

    public static final NamespacedName FOAF_IMG = new NamespacedName(FoafNamespace.ROOT, "img");
    public static final NamespacedName FOAF_MBOX = new NamespacedName(FoafNamespace.ROOT, "mbox");
    public static final NamespacedName FOAF_NAME = new NamespacedName(FoafNamespace.ROOT, "name");
    public static final NamespacedName FOAF_NICK = new NamespacedName(FoafNamespace.ROOT, "nick");

}
