package com.ibm.team.jfs.users.service.serialize.internal;

/**
 * CT_NONE is the empty string, not null.
 */
public class UserMimeTypes
{
    // no MIME type (absent), any MIME type (*/*) and the RDF/XML MIME type
    public static final String CT_NONE = ""; //$NON-NLS-1$
    public static final String CT_WILDCARD = "*/*"; //$NON-NLS-1$
    public static final String CT_RDF_XML = "application/rdf+xml"; //$NON-NLS-1$
}
