/*
 * Reports whether a click comes within a given number of milliseconds of the previous one, using
 * one timestamp shared by all callers.
 */
package com.brasavel.utils;

/**
 * <p>描述: 防止用户重复点击某控件功能类<br>
 */
public class NoDoubleClickUtils {
    private static long lastClickTime;

    public static void initLastClickTime() {
        lastClickTime = 0;
    }

    /**
     * With the last click at 1000 ms, now 1400 and an interval of 500, this returns true. The time
     * is stored even then, so steady fast tapping keeps returning true.
     */
    public synchronized static boolean isDoubleClick(int interval) {
        long currentTime = System.currentTimeMillis();
        boolean isDoubleClick;
        if (currentTime - lastClickTime > interval) {
            isDoubleClick = false;
        } else {
            isDoubleClick = true;
        }
        lastClickTime = currentTime;
        return isDoubleClick;
    }
}
