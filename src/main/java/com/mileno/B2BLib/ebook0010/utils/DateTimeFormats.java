/*
 * Formats Joda-Time date-times as text with millisecond precision using one shared pattern;
 * currentTimestamp formats the present moment.
 */
package com.mileno.B2BLib.ebook0010.utils;

public final class DateTimeFormats {
    private static final org.joda.time.format.DateTimeFormatter FORMATTER =
        org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static String currentTimestamp() {
	return formatTimestamp(new org.joda.time.DateTime());
    }

    public static String formatTimestamp(org.joda.time.DateTime timestamp) {
	return FORMATTER.print(timestamp);
    }
}
