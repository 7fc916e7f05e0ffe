package com.ibm.team.jfs.app.http.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UriUtil {

	/**
	 * Percent-decodes the text as UTF-8; a '+' stays a '+'.
	 */
	public static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
