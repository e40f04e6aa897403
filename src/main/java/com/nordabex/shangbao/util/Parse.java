/*
 * Lenient conversion of strings or objects to numbers, booleans and dates, plus date formatting
 * and decimal rounding. Each Object overload calls toString and hands off to the String version,
 * so a null argument throws there. The number parsers return 0 on bad input and the date parsers
 * return null, printing the stack trace in both cases. Every date method goes through the two
 * shared static SimpleDateFormat fields.
 */
package com.nordabex.shangbao.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Parse {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Only NumberFormatException is caught, so a null value throws NullPointerException.
     * parseDouble trims surrounding whitespace, so " 2.5 " gives 2.5.
     */
    public static Double toDouble(String value) {
        Double result = 0.0;
        try {
            result = Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Double toDouble(Object value) {
        return toDouble(value.toString());
    }

    /**
     * Integer.parseInt does not trim and rejects decimals, so " 7 " and "7.0" both give 0.
     */
    public static int toInt(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int toInt(Object value) {
        return toInt(value.toString());
    }

    /**
     * DateFormat.parse reads from the start and ignores trailing text, so a date-time string still
     * parses to midnight of its day; text that does not begin with the pattern gives null.
     */
    public static Date toDate(String value) {
        try {
            return dateFormat.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date toDate(Object value) {
        return toDate(value.toString());
    }

    public static Date toDateTime(String value) {
        try {
            return dateTimeFormat.parse(value.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date toDateTime(Object value) {
        return toDateTime(value.toString());
    }

    /**
     * Only "true", in any letter case, gives true; any other text, including "1" or "yes", gives
     * false.
     */
    public static Boolean toBoolean(Object value) {
        return Boolean.parseBoolean(value.toString());
    }

    public static Boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    public static String toDateStr(Date value) {
        return dateFormat.format(value);
    }

    public static String toDateTimeStr(Date value) {
        return dateTimeFormat.format(value);
    }

    public static String getDateStr() {
        Calendar calendar = Calendar.getInstance();
        return toDateStr(calendar.getTime());
    }

    public static String getDateTimeStr() {
        Calendar calendar = Calendar.getInstance();
        return toDateTimeStr(calendar.getTime());
    }

    public static Date getDateTime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Formats the current time as a date only and parses it back, which drops the time of day and
     * leaves midnight in the default time zone.
     */
    public static Date getDate() {
        return toDate(dateFormat.format(getDateTime()));
    }

    public static double round(double d, int decimal) {
        BigDecimal bd = new BigDecimal(d);
        // HALF_UP makes round(1.25, 1) give 1.3. new BigDecimal(d) keeps the exact
        // binary value of d, so a double stored just below a half rounds down.
        return bd.setScale(decimal, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * digit is the number of decimals. The formatter rounds half-up and uses the default locale,
     * so the decimal separator can be a comma.
     */
    public static String formatNumber(Double value, int digit) {
        return String.format("%." + digit + "f", value);
    }

    /**
     * len is the minimum field width, padded with leading spaces: formatNumber(3.14159, 8, 2)
     * gives "    3.14".
     */
    public static String formatNumber(Double value, int len, int digit) {
        return String.format("%" + len + "." + digit + "f", value);
    }

}
