package com.mileno.B2BLib.ebook0010.common;

import org.joda.time.Period;

public class DateUtil {

    /**
     * This single shared formatter uses 24-hour HH.
     */
    private static final org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 1st : unit (year, month, day...)
     * 2nd : elapsed value
     *
     * @param strTime time string in "yyyy-MM-dd HH:mm:ss"
     * @return Unit and elapsed time
     */
    public static int[] periodSince(String strTime) {
        // Empty input returns {0, 0} without parsing.
        if(StringUtils.isEmpty(strTime))
            return new int[]{0, 0};
        
        Period p;

        if(isFuture(strTime))
            p = new Period(new org.joda.time.DateTime(), parseDate(strTime));
        else
            p = new Period(parseDate(strTime), new org.joda.time.DateTime());

		// The unit code, from 6 down to 1, is taken from the first non-zero field in this order.
		// Code 0 is returned when all the checked fields are zero.
		if(p.getYears() != 0)
			return new int[]{6, p.getYears()};
		else if(p.getMonths() != 0)
			return new int[]{5, p.getMonths()};
		else if(p.getWeeks() != 0)
			return new int[]{4, p.getWeeks()};
		else if(p.getDays() != 0)
			return new int[]{3, p.getDays()};
		else if(p.getHours() != 0)
			return new int[]{2, p.getHours()};
		else if(p.getMinutes() != 0)
			return new int[]{1, p.getMinutes()};
		else
			return new int[]{0, p.getSeconds()};
    }

    public static boolean isFuture(String strTime) {
        return parseDate(strTime).isAfterNow();
    }

    public static String now() {
        return format(new org.joda.time.DateTime());
    }

    /**
     * Returns null for empty or unparseable input instead of throwing.
     */
    public static org.joda.time.DateTime parseDate(String strTime) {
        if(StringUtils.isEmpty(strTime))
            return null;
        
        try {
            return formatter.parseDateTime(strTime);
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(org.joda.time.DateTime dateTime) {
        return formatter.print(dateTime);
    }

    public static String formatWith(org.joda.time.format.DateTimeFormatter formatter, String strTime) {
        return formatter.print(parseDate(strTime));
    }

}
