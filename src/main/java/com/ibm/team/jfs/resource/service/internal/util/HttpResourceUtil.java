package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IServerDescriptionService;

import javax.servlet.http.HttpServletResponse;

public class HttpResourceUtil {

	/**
	 * @throws JfsHttpException with 503 while the public URI root is not set
	 */
	public static void assertPublicUrlIsSet(IServerDescriptionService serverDescription) {
		String root = serverDescription.getPublicUriRoot();
		if (root == null || root.isEmpty())
			throw new JfsHttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The public URI root of the server is not set"); //$NON-NLS-1$
	}

	/**
	 * The entity tag of an item is its state id, quoted.
	 */
	public static String getETag(IItem item) {
		return '"' + item.getStateId().getUuidValue() + '"';
	}

	public static void setETag(HttpServletResponse response, IItem item) {
		response.setHeader("ETag", getETag(item)); //$NON-NLS-1$
	}
}
