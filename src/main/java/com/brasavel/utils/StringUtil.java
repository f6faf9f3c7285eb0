/*
 * Static helpers that accept null: emptiness checks, a watch code check, removal of whitespace,
 * date formatting, and number parsing that returns a default instead of throwing.
 */
package com.brasavel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Null-safe string checks and conversions used by the screens.
 */
public class StringUtil {

    /**
     * True for null or "" (the text is not trimmed).
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text holds more than blanks.
     */
    public static boolean isValid(String str) {
        // For example, "  " is not empty for isEmpty but is not valid here.
        return str != null && str.trim().length() > 0;
    }

    /**
     * A watch is added by its IMEI (15 digits) or by the 16-letter bind code of its QR code.
     */
    public static boolean isIMEIOrBindCode(String code) {
        if (code == null) {
            return false;
        }
        // matches needs the whole text to fit, so an IMEI with a trailing space is rejected; the
        // 16 characters may be digits or ASCII letters of either case.
        return code.matches("\\d{15}") || code.matches("[0-9a-zA-Z]{16}");
    }

    /**
     * Removes spaces, tabs and line breaks.
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        // \s covers spaces, tabs and line breaks, but not non-breaking spaces.
        return str.replaceAll("\\s", "");
    }

    public static String getFormatDate(long time, String pattern) {
        // Uses the device's default locale and time zone; an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static int toInt(String str, int defValue) {
        try {
            // Null, blank, non-numeric and out-of-range text all give defValue, because every
            // exception is caught; spaces around the digits are trimmed first.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Reads a number given as text (or as a reply object holding text).
     */
    public static long toLong(Object str, long defValue) {
        try {
            // toString lets any object whose text is a number be read; null gives defValue through
            // the caught exception.
            return Long.parseLong(str.toString().trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double toDouble(String str, double defValue) {
        try {
            // Unlike the integer parsers, this also accepts forms such as "1e3" and "NaN".
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
