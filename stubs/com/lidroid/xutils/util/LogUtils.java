// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the calling class; when customLogger is
 * set, it takes the messages instead.
 */
public class LogUtils {

    public static CustomLogger customLogger;

    public interface CustomLogger {
        void d(String tag, String content);

        void e(String tag, String content);

        void i(String tag, String content);

        void v(String tag, String content);

        void w(String tag, String content);
    }

    private LogUtils() {
    }

    /**
     * The tag here is only the caller's simple class name, cut before any '$', whereas xUtils 2
     * builds "Class.method(L:line)" and puts any customTagPrefix in front.
     */
    private static String tag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // [0] is tag(), [1] the LogUtils method, [2] its caller
        String cls = trace.length > 2 ? trace[2].getClassName() : "LogUtils";
        cls = cls.substring(cls.lastIndexOf('.') + 1);
        int inner = cls.indexOf('$');
        return inner > 0 ? cls.substring(0, inner) : cls;
    }

    public static void d(String content) {
        String tag = tag();
        if (customLogger != null) {
            customLogger.d(tag, content);
        } else {
            Log.d(tag, content);
        }
    }

    public static void e(String content) {
        String tag = tag();
        if (customLogger != null) {
            customLogger.e(tag, content);
        } else {
            Log.e(tag, content);
        }
    }

    public static void e(String content, Throwable tr) {
        String tag = tag();
        if (customLogger != null) {
            customLogger.e(tag, content + "\n" + Log.getStackTraceString(tr));
        } else {
            Log.e(tag, content, tr);
        }
    }

    public static void i(String content) {
        String tag = tag();
        if (customLogger != null) {
            customLogger.i(tag, content);
        } else {
            Log.i(tag, content);
        }
    }

    public static void i(String content, Throwable tr) {
        String tag = tag();
        if (customLogger != null) {
            customLogger.i(tag, content + "\n" + Log.getStackTraceString(tr));
        } else {
            Log.i(tag, content, tr);
        }
    }
}
