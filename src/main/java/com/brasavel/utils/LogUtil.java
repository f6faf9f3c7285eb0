/*
 * Sends log text either to the custom logger set in xUtils' LogUtils or, if none is set, to
 * Android's Log, and tags each line with the calling class, method and line number. Each public
 * level method hands its level to log. log drops verbose output and cuts long text into pieces of
 * at most 3072 characters. println then finds the caller on the stack, builds the tag and routes
 * the text by level. The tag relies on the fixed call chain of level method, then log, then
 * println.
 */
package com.brasavel.utils;

import android.util.Log;

import com.lidroid.xutils.util.LogUtils;

/**
 * <p>描述: 日志工具类<br>
 */
public class LogUtil {
    /**
     * 输出info日志
     *
     * @param msg 需要输出的内容
     */
    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    /**
     * 输出verbose日志
     *
     * @param msg 需要输出的内容
     */
    public static void v(String msg) {
        log(Log.VERBOSE, msg);
    }

    /**
     * 输出debug日志
     *
     * @param msg 需要输出的内容
     */
    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    /**
     * 输出warning日志
     *
     * @param msg 需要输出的内容
     */
    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    /**
     * 输出error日志
     *
     * @param msg 需要输出的内容
     */
    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int level, String msg) {
        // This is the longest piece passed to println at once. When each cut piece occurs only
        // once in msg, a 7000-character message shrinks from 7000 to 3928 to 856 and is printed in
        // three parts.
        int length = 3 * 1024;
        // Verbose messages stop here, so v() never reaches println.
        if (Log.VERBOSE == level)
            return;
        if (msg.length() > length) {
            String str = null;
            while (msg.length() > length) {
                str = msg.substring(0, length);
                println(level, str);
                msg = msg.replace(str, "");
            }
            println(level, msg);
        } else {
            println(level, msg);
        }
    }

    private static String generateTag(StackTraceElement caller) {
        String tag = "%s.%s(L:%d)";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(tag, callerClazzName, caller.getMethodName(), caller.getLineNumber());
        return tag;
    }

    private static void println(int level, String msg) {
        // Index 5 skips the frames of the stack walk, println, log and the public level method.
        // Calling println or log from elsewhere, or adding another wrapper, tags the line with the
        // wrong frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
        final String tag = generateTag(caller);
        switch (level) {
            case Log.DEBUG:
                // A custom logger registered in xUtils' LogUtils takes priority over Android's
                // Log, and each case below repeats this same choice.
                if (LogUtils.customLogger != null)
                    LogUtils.customLogger.d(tag, msg);
                else
                    Log.d(tag, msg);
                break;
            case Log.INFO:
                if (LogUtils.customLogger != null)
                    LogUtils.customLogger.i(tag, msg);
                else
                    Log.i(tag, msg);
                break;
            case Log.VERBOSE:
                if (LogUtils.customLogger != null)
                    LogUtils.customLogger.v(tag, msg);
                else
                    Log.v(tag, msg);
                break;
            case Log.WARN:
                if (LogUtils.customLogger != null)
                    LogUtils.customLogger.w(tag, msg);
                else
                    Log.w(tag, msg);
                break;
            case Log.ERROR:
                if (LogUtils.customLogger != null)
                    LogUtils.customLogger.e(tag, msg);
                else
                    Log.e(tag, msg);
                break;
            default:
                System.out.println(msg);
                break;
        }

    }
}
