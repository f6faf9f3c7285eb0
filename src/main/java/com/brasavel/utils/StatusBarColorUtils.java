/*
 * Sets the status bar colour directly on API 21 and later, with two fixed colours for the main
 * screen's menu states, and toggles the translucent flag for pages that draw under the bar.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.brasavel.capsule.R;

/**
 * Colours the status bar of a screen.
 */
public class StatusBarColorUtils {

    public static void setBaseActivityStatusBarColor(Activity activity, int color) {
        // Below API 21 nothing happens, since setStatusBarColor does not exist there.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // The colour only shows when translucency is off and the window draws system bar
            // backgrounds, so both flags are set before the colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The main screen's red bar, shown while its side menu is closed.
     */
    public static void setMainActivityStatusBarColorTORed(Activity activity) {
        setBaseActivityStatusBarColor(activity, ContextCompat.getColor(activity, R.color.kids_red));
    }

    /**
     * The grey bar shown while the main screen's side menu is open.
     */
    public static void setMainActivityStatusBarColorTOGray(Activity activity) {
        setBaseActivityStatusBarColor(activity, ContextCompat.getColor(activity, R.color.gray_ccc));
    }

    /**
     * Lets a full-screen page (video call) draw under the status bar, or stops it.
     */
    public static void setTranslucentStatusBar(Activity activity, boolean translucent) {
        Window window = activity.getWindow();
        if (translucent) {
            // A later setBaseActivityStatusBarColor call clears this flag again, so the last of
            // the two calls decides how the bar looks.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
