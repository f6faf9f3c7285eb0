/*
 * Each bar's tint view is created on its first enable and afterwards only shown or hidden, so
 * enabling twice still adds a single view. The enabled flags decide which views setTintColor
 * paints, so a bar has to be enabled before the colour is set, or it keeps its old colour when
 * enabled later.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Paints the area behind translucent status and navigation bars: a coloured view of the bar's
 * height is laid on the window's decor view for each bar that is enabled.
 */
public class SystemBarTintManager {

    private final Activity mActivity;
    private View mStatusBarTintView;
    private View mNavBarTintView;
    private boolean mStatusBarTintEnabled;
    private boolean mNavBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        mActivity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
        // Made once; disabling hides it with GONE rather than removing it from the decor view.
        if (enabled && mStatusBarTintView == null) {
            mStatusBarTintView = addTintView("status_bar_height", Gravity.TOP);
        }
        if (mStatusBarTintView != null) {
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintEnabled = enabled;
        if (enabled && mNavBarTintView == null) {
            mNavBarTintView = addTintView("navigation_bar_height", Gravity.BOTTOM);
        }
        if (mNavBarTintView != null) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setTintColor(int color) {
        // A disabled bar keeps the last colour it had while enabled.
        if (mStatusBarTintEnabled && mStatusBarTintView != null) {
            mStatusBarTintView.setBackgroundColor(color);
        }
        if (mNavBarTintEnabled && mNavBarTintView != null) {
            mNavBarTintView.setBackgroundColor(color);
        }
    }

    private View addTintView(String heightName, int gravity) {
        // The decor view is a FrameLayout on the platform, which is why FrameLayout parameters and
        // gravity put the view at the top or bottom edge.
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        View view = new View(mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, systemDimension(heightName));
        params.gravity = gravity;
        view.setLayoutParams(params);
        // Added last, so it draws above any content that overlaps the bar area.
        decor.addView(view);
        return view;
    }

    /**
     * Height of a system bar as the platform defines it.
     */
    private static int systemDimension(String name) {
        Resources res = Resources.getSystem();
        // Looks the dimension up by name in the platform's own resources; when no resource has
        // that name the id is 0 and the view gets height 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
