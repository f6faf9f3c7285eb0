/*
 * Every public overload funnels into one private method that uses a short duration by default,
 * skips null input, and shows the toast through the application context.
 */
package com.brasavel.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string or a string resource.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void showText(Context context, int resId) {
        show(context, resId);
    }

    private static void show(Context context, String text, int duration) {
        if (context == null || text == null) {
            return;
        }
        // The application context keeps the toast from holding an activity that may close while it
        // is shown.
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }
}
