/*
 * Estimates the navigation bar as the gap between the display's real height and the height
 * reported for app use; the presence check is only that gap being above zero.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The on-screen navigation bar: whether there is one, and how tall it is.
 */
public class NavagationBarUtil {

    public static boolean checkDeviceHasNavigationBar(Activity activity) {
        return getVirtualBarHeigh(activity) > 0;
    }

    /**
     * The screen's full height less the height the app may use.
     */
    public static int getVirtualBarHeigh(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Clamped at 0 so a usable height larger than the real one never gives a negative bar.
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}
