/*
 * Converts between the app's "dd-MM-yyyy" date strings, epoch milliseconds and display forms,
 * formats amounts as rupee currency, and parses typed amounts. Each call builds its own
 * SimpleDateFormat or NumberFormat, so no formatter is shared across threads, and all of them use
 * the default locale and time zone.
 */
package app.support;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

public abstract class FormatUtils {

    /**
     * Parsing is lenient by SimpleDateFormat's default, so an out-of-range day rolls into the next
     * month. Text that cannot be parsed yields the current time rather than an error.
     */
    public static Date parseDate(String dateString) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public static String formatDateShort(long millis) {
        Date date = new Date(millis);
        return new SimpleDateFormat("MMM dd yyyy").format(date);
    }

    /**
     * Any exception, not only a parse failure, returns the input unchanged, so the caller always
     * has something to display.
     */
    public static String reformatDateShort(String dateString) {
        try {
            Date date = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
            return new SimpleDateFormat("MMM dd yyyy").format(date);
        } catch (Exception e) {
            return dateString;
        }
    }

    /**
     * Symbol and grouping follow the default locale. With no fraction digits, rounding is
     * half-even, so 1234.5 shows as 1,234 and 1235.5 shows as 1,236.
     */
    public static String formatCurrency(double number) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setCurrency(Currency.getInstance("INR"));
        return numberFormat.format(number);
    }

    public static String formatCurrencyWithDigits(double number, int digits) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setCurrency(Currency.getInstance("INR"));
        return numberFormat.format(number);
    }

    public static String formatDate(long millis) {
        Date date = new Date(millis);
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    public static String reformatDateMonthYear(String dateString) {
        try {
            Date date = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
            // The doubled quote is a literal apostrophe, giving a short month name, an apostrophe
            // and a two-digit year.
            return new SimpleDateFormat("MMM''yy").format(date);
        } catch (Exception e) {
            return dateString;
        }
    }

    public static String getTodayDate() {
        Date date = new Date();
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    public static boolean isSameMonth(String dateString) {
        if (dateString.isEmpty()) return false;
        // Compares everything after the first three characters, which for "dd-MM-yyyy" is the
        // "MM-yyyy" part, with today's date. Input of one or two characters throws.
        return dateString.substring(3).equals(formatDate(new Date()).substring(3));
    }

    public static String getFileName(String path) {
        // With no separator lastIndexOf gives -1, so the whole string is returned. Where the
        // separator is "/", "a/b.png" gives "b.png".
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    public static double calculateRatio(double gst, double basePrice) {
        return (basePrice * gst) / (100 + basePrice);
    }

    /**
     * The number typed in an amount field, or the fallback where it is none, such as "" or ".".
     */
    public static double parseAmount(String text, double fallback) {
        try {
            // parseDouble trims surrounding whitespace and accepts forms such as "1e3". A null
            // text throws NullPointerException, which is not caught here.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
