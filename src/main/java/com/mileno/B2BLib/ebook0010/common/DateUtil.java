/*
 * Reads and prints times in the "yyyy-MM-dd HH:mm:ss" pattern with Joda-Time and reduces the gap
 * between such a time and now to one coarse unit and amount. parseDate is the shared parser that
 * the other methods go through; it returns null for empty or unparseable text.
 */
package com.mileno.B2BLib.ebook0010.common;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtil {

    private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 1st : unit (year, month, day...)
     * 2nd : elapsed value
     *
     * @param strTime time string in "yyyy-MM-dd HH:mm:ss"
     * @return Unit and elapsed time
     */
    public static int[] periodSince(String strTime) {
        if(StringUtils.isEmpty(strTime))
            return new int[]{0, 0};
        
        Period p;

        // The period always runs from the earlier time to the later one, so its fields are not
        // negative.
        if(isFuture(strTime))
            p = new Period(new DateTime(), parseDate(strTime));
        else
            p = new Period(parseDate(strTime), new DateTime());

		// Takes the largest nonzero field as {unit, amount}: 6 years, 5 months, 4 weeks, 3 days, 2
		// hours, 1 minutes, 0 seconds. A time 10 days ago gives 1 week and 3 days, hence {4, 1}.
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
        DateTime date = parseDate(strTime);
        // A time that cannot be parsed is not in the future.
        return date != null && date.isAfterNow();
    }

    public static String now() {
        return format(new DateTime());
    }

    public static DateTime parseDate(String strTime) {
        if(StringUtils.isEmpty(strTime))
            return null;
        
        try {
            // "2024-01-02 03:04:05.0" 처럼 초 뒤에 붙는 소수부는 버린다
            return formatter.parseDateTime(strTime.replaceFirst("\\.\\d+$", ""));
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(DateTime dateTime) {
        return formatter.print(dateTime);
    }

    public static String formatWith(DateTimeFormatter formatter, String strTime) {
        // An empty or unreadable time prints as "", not as now.
        DateTime date = parseDate(strTime);
        return date == null ? "" : formatter.print(date);
    }

}
