/*
 * Converts strings or objects to numbers, text or URLs. When the input is null or can't be parsed,
 * it returns a fallback value instead of throwing.
 */
package com.brasavel.utils;

import java.net.MalformedURLException;
import java.net.URL;

public final class ParseUtils {

    /**
     * The fallback is -1, so an input of "-1" can't be told apart from a failure.
     */
    public static int parseInt(String str) {
        return parseInt(str, -1);
    }

    /**
     * @return 解析失败时返回dft
     */
    public static int parseInt(String str, int dft) {
        if (str == null) {
            return dft;
        } else {
            try {
                // An optional sign is accepted, but spaces and decimals are not. "12a", "1.5" and
                // "2147483648" (past the int range) all give dft.
                return Integer.valueOf(str).intValue();
            } catch (NumberFormatException e) {
                return dft;
            }
        }
    }

    /**
     * @return 解析失败时返回-1
     */
    public static long parseLong(String str) {
        if (str == null) {
            return -1;
        } else {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * @return 解析失败时返回-1.0
     */
    public static double parseDouble(String str) {
        // Double.parseDouble ignores leading and trailing spaces, so " 2.5 " gives 2.5. Null or
        // unparsable text gives -1.0.
        if (str == null) {
            return -1;
        } else {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    public static String parseString(Object obj) {
        return parseString(obj, null);
    }

    /**
     * @return obj为null时返回dft
     */
    public static String parseString(Object obj, String dft) {
        if (obj == null) {
            return dft;
        }
        // This goes through obj.toString(), so an Integer 5 becomes "5".
        return String.valueOf(obj);
    }

    /**
     * <p>将String类型的URL地址转换为URL类型<br>
     *
     * @return 转换失败时返回null
     */
    public static URL parseURL(String urlstr) {
        URL url;
        if (urlstr == null) {
            return null;
        }
        try {
            // A known scheme such as http is needed. A bare host name without one throws
            // MalformedURLException and yields null.
            url = new URL(urlstr);
        } catch (MalformedURLException e) {
            return null;
        }
        return url;

    }

}
