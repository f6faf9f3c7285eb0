/*
 * Converts dp to pixels, reports the screen size from display metrics, scales text sizes against a
 * 720px design width, and renders a detached view into a bitmap.
 */
package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen sizes and unit conversions.
 */
public class ScreenUtils {

    /**
     * Screen width the wheel text sizes were chosen for.
     */
    private static final int DESIGN_WIDTH = 720;

    public static int dpToPxInt(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example
        // density 1.5 and 3dp give 4.5 + 0.5, so 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A text size given for a 720px wide screen, scaled to this screen.
     */
    public static int getfontsize(Context context, int size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is used so the result is the same in portrait and landscape; for
        // example size 30 on a 1080px wide screen gives round(30 * 1.5) = 45.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Never below 1, so a small size still gives a visible text size.
        return Math.max(1, Math.round(size * (float) width / DESIGN_WIDTH));
    }

    /**
     * Draws a view that is not on screen (a map marker layout) into a bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED lets the view take its natural size, because a view that is not attached has
        // no parent to give it bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Clamped to 1 because createBitmap throws on a zero dimension.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        // Layout has to come before draw so the children have positions.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
