/*
 * Helpers for servlet requests and responses. They set the Location header and a UTF-8 content
 * type, split a query string into multi-valued parameters, and percent-decode text with a '+' kept
 * as a '+' rather than read as a space. encodeSafeUri hands the work to ContributorRdfModel.
 */
package com.ibm.team.jfs.internal.http;

import com.ibm.team.jfs.users.service.serialize.internal.ContributorRdfModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Http {

	public static void setLocation(HttpServletResponse response, String url) {
		response.setHeader("Location", url); //$NON-NLS-1$
	}

	public static void setContentTypeAndCharset(HttpServletResponse response, String contentType) {
		// For "text/plain" this sets "text/plain;charset=UTF-8".
		response.setContentType(contentType + ";charset=UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Names and values are percent-decoded with the encoding and a '+' stays a '+'; the values of a
	 * repeated name are collected in order.
	 */
	public static HashMap<String, String[]> parseQueryString(String query, String encoding) throws UnsupportedEncodingException {
		HashMap<String, String[]> parameters = new HashMap<String, String[]>();
		for (String pair : query.split("&")) { //$NON-NLS-1$
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals), encoding);
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1), encoding); //$NON-NLS-1$
			String[] values = parameters.get(name);
			// The array grows by one for each repeat of a name, so "a=1&a=2&b" gives a -> [1, 2]
			// and b -> [""].
			String[] more = new String[values == null ? 1 : values.length + 1];
			if (values != null)
				System.arraycopy(values, 0, more, 0, values.length);
			more[more.length - 1] = value;
			parameters.put(name, more);
		}
		return parameters;
	}

	private static String decode(String text, String encoding) throws UnsupportedEncodingException {
		// Each '+' is first turned into %2B, so URLDecoder restores it as '+' instead of a space;
		// "a+b%20c" decodes to "a+b c".
		return URLDecoder.decode(text.replace("+", "%2B"), encoding); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Percent-decodes a path segment with the request's encoding, or UTF-8.
	 */
	public static String decodeURI(String segment, HttpServletRequest request) throws UnsupportedEncodingException {
		String encoding = request.getCharacterEncoding();
		// A request that declares no encoding falls back to UTF-8.
		return decode(segment, encoding == null ? "UTF-8" : encoding); //$NON-NLS-1$
	}

	public static String encodeSafeUri(String value) {
		return ContributorRdfModel.encodeSafeUri(value);
	}
}
