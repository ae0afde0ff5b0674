package com.mileno.B2BLib.ebook0010.utils;

public final class DateTimeFormats {
    /**
     * The pattern uses the 24-hour HH field and three-digit milliseconds.
     */
    private static final org.joda.time.t.b_2 FORMATTER =
        org.joda.time.t.a_2.b("yyyy-MM-dd HH:mm:ss.SSS");

    public static String currentTimestamp() {
	return formatTimestamp(new org.joda.time.c_2());
    }

    public static String formatTimestamp(org.joda.time.c_2 timestamp) {
	return FORMATTER.e(timestamp);
    }
}
