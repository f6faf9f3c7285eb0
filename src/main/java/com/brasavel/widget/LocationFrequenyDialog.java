/*
 * Puts a view supplied by the caller in a themed dialog whose window is pinned to the bottom of
 * the screen and stretched across its width, with its height following the content.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog along the bottom of the screen, as wide as it, showing the caller's view; the caller
 * wires its buttons.
 */
public class LocationFrequenyDialog extends Dialog {

    public LocationFrequenyDialog(Context context, int theme, View view) {
        super(context, theme);
        setContentView(view);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
