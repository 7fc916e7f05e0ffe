package com.ibm.team.jfs.internal.http;

import javax.servlet.http.HttpServletResponse;

public class Http {

	public static void setLocation(HttpServletResponse response, String url) {
		response.setHeader("Location", url); //$NON-NLS-1$
	}

	public static void setContentTypeAndCharset(HttpServletResponse response, String contentType) {
		response.setContentType(contentType + ";charset=UTF-8"); //$NON-NLS-1$
	}
}
