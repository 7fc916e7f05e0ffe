package com.ibm.team.jfs.app.http.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One media range of an Accept header, such as text/html;q=0.8.
 */
public class MediaRange {

	private static final String WILDCARD = "*"; //$NON-NLS-1$

	private final String type;
	private final String quality;
	private final String charset;
	private final Map<String, String> parameters;

	/**
	 * @param type the media type, such as application/rdf+xml, or a range such as text/*
	 * @param quality the q parameter, or null
	 * @param charset the charset parameter, or null
	 * @param parameters the other parameters, or null
	 */
	public MediaRange(String type, String quality, String charset, Map<String, String> parameters) {
		this.type = type.trim().toLowerCase();
		this.quality = quality;
		this.charset = charset;
		this.parameters = parameters;
	}

	/**
	 * The ranges of a header, in the order they are listed.
	 */
	public static MediaRange[] parse(String header) {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		for (String range : header.split(",")) { //$NON-NLS-1$
			String[] parts = range.split(";"); //$NON-NLS-1$
			if (parts[0].trim().isEmpty())
				continue;
			String quality = null;
			String charset = null;
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				int equals = parts[i].indexOf('=');
				String name = (equals < 0 ? parts[i] : parts[i].substring(0, equals)).trim().toLowerCase();
				String value = equals < 0 ? "" : parts[i].substring(equals + 1).trim(); //$NON-NLS-1$
				if ("q".equals(name)) //$NON-NLS-1$
					quality = value;
				else if ("charset".equals(name)) //$NON-NLS-1$
					charset = value;
				else
					parameters.put(name, value);
			}
			ranges.add(new MediaRange(parts[0], quality, charset, parameters));
		}
		return ranges.toArray(new MediaRange[ranges.size()]);
	}

	/**
	 * Whether the two ranges have a type in common: the same type whatever the parameters, or a
	 * wildcard on either side.
	 */
	public static boolean contentRangesMatch(MediaRange range1, MediaRange range2) {
		String[] type1 = range1.type.split("/", 2); //$NON-NLS-1$
		String[] type2 = range2.type.split("/", 2); //$NON-NLS-1$
		return partsMatch(type1[0], type2[0]) && partsMatch(subtype(type1), subtype(type2));
	}

	private static String subtype(String[] type) {
		return type.length > 1 ? type[1].trim() : WILDCARD;
	}

	private static boolean partsMatch(String part1, String part2) {
		return part1.equals(part2) || WILDCARD.equals(part1) || WILDCARD.equals(part2);
	}
}
