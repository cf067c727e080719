/*
 * Tells whether two epoch-millisecond times fall on the same calendar day, comparing year, month
 * and day in the default time zone.
 */
package com.bravonex.baselib.util;

import java.util.Date;

public class DateUtils {

    @SuppressWarnings(value = {"deprecation"})
    public static boolean isSameDay(long time1, long time2) {
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        return date1.getYear() == date2.getYear()
                && date1.getMonth() == date2.getMonth()
                && date1.getDate() == date2.getDate();
    }
}
