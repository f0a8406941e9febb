package com.velrotor.reader.utilities;

import android.content.res.Resources;

import com.velrotor.reader.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Conversions of the published dates of catalogs. They arrive as "yyyy-MM-dd" (the mysql_date
 * format); "yyyyMMdd" is read too, as only the digits are used.
 */
public final class DateHelper {
    private DateHelper() {
        // It is a helper class
    }

    /**
     * @return the first date of the archive, from the integers date_picker_start_year,
     *         date_picker_start_month (1-based) and date_picker_start_date
     */
    public static Calendar createFirstArchiveCalendar(Resources resources) {
        int year = resources.getInteger(R.integer.date_picker_start_year);
        int month = resources.getInteger(R.integer.date_picker_start_month);
        int date = resources.getInteger(R.integer.date_picker_start_date);
        return new GregorianCalendar(year, month - 1, date);
    }

    /**
     * @param date
     *            a published date, "yyyy-MM-dd" or "yyyyMMdd"
     * @return the date at midnight, local time
     */
    public static Calendar convertYYYYMMDD2Date(String date) {
        String digits = date.replaceAll("[^0-9]", "");
        int year = Integer.parseInt(digits.substring(0, 4));
        int month = Integer.parseInt(digits.substring(4, 6));
        int day = Integer.parseInt(digits.substring(6, 8));
        return new GregorianCalendar(year, month - 1, day);
    }

    /**
     * @param date
     *            a date in the mysql_date format, "yyyy-MM-dd"
     */
    public static Calendar convertMySQLDate2Date(String date) {
        return convertYYYYMMDD2Date(date);
    }

    /**
     * Formats a published date with a SimpleDateFormat pattern in the default locale.
     */
    public static String convertYYYYMMDD2Format(String date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(convertYYYYMMDD2Date(date).getTime());
    }

    /**
     * Formats a published date with a SimpleDateFormat pattern in the given locale ("nb_NO",
     * "nb-NO" or "nb"); an empty locale means the default locale. E.g. "2013-05-17" with
     * "EEEE d. MMMM" and "nb_NO" gives "fredag 17. mai".
     */
    public static String convertYYYYMMDD2Format(String date, String pattern, String locale) {
        Locale dateLocale = Locale.getDefault();
        if (locale != null && locale.length() > 0) {
            String[] parts = locale.split("[_-]");
            dateLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        return new SimpleDateFormat(pattern, dateLocale).format(convertYYYYMMDD2Date(date).getTime());
    }
}
