package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * ISO 8601 date-times, as in 2024-05-01T10:00:00Z.
 */
public class DateUtil {

	private static final DateTimeFormatter UTC_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC); //$NON-NLS-1$

	/**
	 * Reads a date-time with a Z or +hh:mm offset, with or without fractions of a second.
	 */
	public static Timestamp parseTimeISO8601(String text) throws ParseException {
		try {
			return Timestamp.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}

	/**
	 * Writes the time in UTC with milliseconds, as in 2024-05-01T10:00:00.000Z.
	 */
	public static String formatTimeISO8601(Timestamp time) {
		return UTC_MILLIS.format(time.toInstant());
	}
}
