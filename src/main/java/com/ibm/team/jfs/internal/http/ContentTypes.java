/*
 * Holds the plain-text media type as a shared string constant.
 */
package com.ibm.team.jfs.internal.http;

public class ContentTypes {

	public static final String CT_TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
}
