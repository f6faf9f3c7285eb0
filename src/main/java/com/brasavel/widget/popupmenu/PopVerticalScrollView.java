/*
 * A ScrollView that can receive PopLayout bulge changes and pass each one on to its first child,
 * but only when that child also accepts the callback; otherwise the change is dropped.
 */
package com.brasavel.widget.popupmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PopVerticalScrollView extends ScrollView implements PopLayout.OnBulgeChangeCallback {

    public PopVerticalScrollView(final Context context) {
        super(context);
    }

    public PopVerticalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PopVerticalScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBulgeChanged(int xBulge, int yBulge) {
        // Only the first child is checked, as a ScrollView holds a single direct child; with no
        // child the call does nothing.
        if(getChildCount() > 0) {
            final View view = getChildAt(0);
            if(view instanceof PopLayout.OnBulgeChangeCallback) {
                ((PopLayout.OnBulgeChangeCallback)view).onBulgeChanged(xBulge, yBulge);
            }
        }
    }
}//END CLASS
