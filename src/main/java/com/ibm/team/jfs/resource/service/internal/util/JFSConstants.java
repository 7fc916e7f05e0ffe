package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.common.namespace.JazzFoundationNamespace;

public class JFSConstants {

	/**
	 * The archived flag of an account resource, in the foundation namespace.
	 */
	public static final String JAZZ_ARCHIVED = JazzFoundationNamespace.ROOT + "archived"; //$NON-NLS-1$
}
