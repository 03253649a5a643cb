package com.galtanix.commons.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on java.util.Calendar; fields are Calendar's field constants.
 */
public class DateUtil {

    /**
     * Today at midnight.
     */
    public static Date today() {
        // Truncating by day only clears the time fields, which gives midnight in the default time
        // zone.
        return truncate(new Date(), Calendar.DAY_OF_MONTH);
    }

    public static Date date(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight. The month counts from
        // 0, as Calendar.JANUARY does.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = calendar(date);
        // Calendar.add keeps the day valid. The 31st plus one month gives the last day of a 30-day
        // month.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Sets every field below the given one to its minimum, e.g. Calendar.MONTH gives the first day
     * of the month at midnight.
     */
    public static Date truncate(Date date, int field) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Only MONTH and YEAR reset the day. Any other field only gets midnight.
        if (field == Calendar.MONTH || field == Calendar.YEAR) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (field == Calendar.YEAR) {
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        }
        return calendar.getTime();
    }

    /**
     * Sets the field to its largest value for that date, e.g. Calendar.DAY_OF_MONTH gives the
     * month's last day.
     */
    public static Date setToMaximum(Date date, int field) {
        Calendar calendar = calendar(date);
        // The maximum depends on the date: DAY_OF_MONTH gives 28 or 29 in February.
        calendar.set(field, calendar.getActualMaximum(field));
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar calendar(Date date) {
        // Each call gets a new Calendar in the default zone, so callers share no state.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
