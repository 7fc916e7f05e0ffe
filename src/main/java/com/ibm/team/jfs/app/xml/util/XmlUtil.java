package com.ibm.team.jfs.app.xml.util;

public class XmlUtil {

	/**
	 * Escapes the characters that XML text and attribute values may not hold as they are.
	 */
	public static String xmlSafe(String text) {
		StringBuilder safe = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': safe.append("&amp;"); break; //$NON-NLS-1$
			case '<': safe.append("&lt;"); break; //$NON-NLS-1$
			case '>': safe.append("&gt;"); break; //$NON-NLS-1$
			case '"': safe.append("&quot;"); break; //$NON-NLS-1$
			case '\'': safe.append("&apos;"); break; //$NON-NLS-1$
			default: safe.append(c);
			}
		}
		return safe.toString();
	}
}
