package com.ibm.team.jfs.app.xml.util;

import com.ibm.team.jfs.app.http.util.DateUtil;

import java.sql.Timestamp;
import java.util.Date;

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

	/**
	 * The date as an XML Schema dateTime in UTC.
	 */
	public static String toXmlString(Date date) {
		return DateUtil.formatTimeISO8601(new Timestamp(date.getTime()));
	}
}
