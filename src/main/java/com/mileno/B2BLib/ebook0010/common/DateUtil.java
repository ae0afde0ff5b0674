package com.mileno.B2BLib.ebook0010.common;

import org.joda.time.m;

public class DateUtil {

    /**
     * This single shared formatter uses 24-hour HH.
     */
    private static final org.joda.time.t.b_2 formatter = org.joda.time.t.a_2.b("yyyy-MM-dd HH:mm:ss");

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
        
        m p;

        if(isFuture(strTime))
            p = new m(new org.joda.time.c_2(), parseDate(strTime));
        else
            p = new m(parseDate(strTime), new org.joda.time.c_2());

		// The unit code, from 6 down to 1, is taken from the first non-zero field in this order.
		// Code 0 is returned when all the checked fields are zero.
		if(p.m() != 0)
			return new int[]{6, p.m()};
		else if(p.g() != 0)
			return new int[]{5, p.g()};
		else if(p.l() != 0)
			return new int[]{4, p.l()};
		else if(p.c() != 0)
			return new int[]{3, p.c()};
		else if(p.d() != 0)
			return new int[]{2, p.d()};
		else if(p.e() != 0)
			return new int[]{1, p.e()};
		else
			return new int[]{0, p.k()};
    }

    public static boolean isFuture(String strTime) {
        return parseDate(strTime).v();
    }

    public static String now() {
        return format(new org.joda.time.c_2());
    }

    /**
     * Returns null for empty or unparseable input instead of throwing.
     */
    public static org.joda.time.c_2 parseDate(String strTime) {
        if(StringUtils.isEmpty(strTime))
            return null;
        
        try {
            return formatter.c(strTime);
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(org.joda.time.c_2 dateTime) {
        return formatter.e(dateTime);
    }

    public static String formatWith(org.joda.time.t.b_2 formatter, String strTime) {
        return formatter.e(parseDate(strTime));
    }

}
