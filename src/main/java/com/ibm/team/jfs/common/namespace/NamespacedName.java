package com.ibm.team.jfs.common.namespace;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Encapsulates the full name of a namspace, it's namespace and the name
 * in the namespace. This corresponds to the concept of an URI (QNames are
 * a restriction of this).
 *
 *
 */
public class NamespacedName {

    private static final String HASH = "#"; //$NON-NLS-1$
    private static final String SLASH = "/"; //$NON-NLS-1$
    private static final String COLON = ":"; //$NON-NLS-1$

    /**
     * Both fields stay null only if split throws; every constructor that returns sets them.
     */
    private String namespace = null;
    private String name = null;

    /**
     * Construct the object from the fully qualified name
     * @param qualifiedName The fully qualified name
     */
    public NamespacedName(String qualifiedName) {
        // The namespace keeps its trailing separator, so toString rebuilds the input exactly.
        split(qualifiedName);
    }

    /**
     * Construct a new object using the namespace and
     * name. A namespace not ending in '/' or '#' gets a '#' appended.
     * @param namespace The namespace.
     * @param name The name of the item in the namespace.
     */
    public NamespacedName(String namespace, String name) {
        if (!(namespace.endsWith(SLASH) || namespace.endsWith(HASH)))
            namespace += HASH;
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Construct the object from an URI
     * @param qualifiedName The fully qualified name as an URI.
     */
    public NamespacedName(URI qualifiedName) {
        split(qualifiedName.toString());
    }

    /**
     * Compares the objects' string forms for equality.
     * @param other The other object we're comparing with.
     */
    @Override
    public boolean equals(Object other) {
        // An object of any type whose toString gives the same URI also compares equal, including a
        // plain String.
        return other != null && toString().equals(other.toString());
    }

    /**
     * Accessor for fullName field
     * @return The fully qualified name
     */
    public String getFullName() {
        return toString();
    }

    /**
     * Accessor for name
     * @return The name of the item in the namespace.
     */
    public String getName() {
        return name;
    }

    /**
     * Accessor for namespace
     * @return String The namespace part of the name.
     */
    public String getNamespace() {
        return namespace;
    }

    @Override
    public int hashCode() {
        // Hashes the same string equals compares, so equal objects share a hash code.
        return toString().hashCode();
    }

    /**
     * Splits the passed fully qualified name into the namespace and name,
     * at the last '#' or, failing that, the last '/'.
     * @throws IllegalArgumentException if the name contains neither separator.
     */
    private void split(String qualifiedName) {
        // A '#' takes priority over '/': "a/b#c/d" splits into "a/b#" and "c/d".
        int sep = qualifiedName.lastIndexOf(HASH);
        if (sep >= 0) {
            this.namespace = qualifiedName.substring(0, sep + 1);
            this.name = qualifiedName.substring(sep + 1);
        } else {
            sep = qualifiedName.lastIndexOf(SLASH);
            if (sep >= 0) {
                this.namespace = qualifiedName.substring(0, sep + 1);
                this.name = qualifiedName.substring(sep + 1);
            } else {
                // Reached for input with neither '#' nor '/', e.g. "foo".
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Returns the QName formatted for the given prefix
     * @param prefix The namespace prefix to use.
     * @return The prefixed name.
     */
    public String toQName(String prefix) {
        // Only the local name is used, so the caller must pass the prefix bound to this namespace.
        return String.format("%s%s%s", prefix, COLON, getName()); //$NON-NLS-1$
    }

    /**
     * Output the whole URI
     */
    @Override
    public String toString() {
        return getNamespace() + getName();
    }

    /**
     * Method to export the full name as an URI
     * @return URI  representation of the full name
     * @throws URISyntaxException if the information was invalid.
     */
    public URI toURI() throws URISyntaxException {
        // Throws if the joined string has characters a URI does not allow.
        return new URI(this.toString());
    }

}
