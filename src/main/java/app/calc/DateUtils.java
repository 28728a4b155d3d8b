/*
 * Date helpers that read and write strings in the day-month-year pattern and measure everything
 * relative to now using the device's current time and default time zone.
 */
package app.calc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtils {

    /**
     * Parses the string and asks the calendar for that month's length, so February gives 28 or 29
     * depending on the year; an unparsable string gives -1.
     */
    public static int getDaysInMonth(String date) {
        Date dateObj;

        try {
            dateObj = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(date);
        } catch (Exception e) {
            return -1;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);

        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getDateTwoMonthsAgo() {
        Calendar cal = Calendar.getInstance();

        // Moving to the first before subtracting keeps the day in range: on the 31st of a month
        // the result is the first of the month two back, never a clamped or shifted day.
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, -2);

        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
    }

    public static String getDateOneYearAgo() {
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.YEAR, -1);

        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
    }

    public static String getDateNextMonth(String date) {
        Date dateObj;

        try {
            dateObj = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(date);
        } catch (Exception e) {
            return date;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);

        // Calendar.add clamps the day, so 31 January becomes the last day of February.
        cal.add(Calendar.MONTH, 1);

        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
    }

    public static String getSameDayNextMonth(String day) {
        Calendar cal = Calendar.getInstance();

        // Integer.parseInt throws on a non-numeric string; the calendar is lenient, so a day
        // beyond this month's end rolls into the following month before the month is added.
        cal.set(Calendar.DATE, Integer.parseInt(day));
        cal.add(Calendar.MONTH, 1);

        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
    }

    public static int getDaysInCurrentMonth() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getToday() {
        Calendar cal = Calendar.getInstance();
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
    }

    /**
     * Counts forward and wraps once past the current month's end: from day 28 to day 5 in a 30-day
     * month gives 30 - 28 + 5 = 7; equal days give 0.
     */
    public static int getDaysUntil(int date, int targetDate) {
        return targetDate < date ? getDaysInCurrentMonth() - date + targetDate : targetDate - date;
    }
}
