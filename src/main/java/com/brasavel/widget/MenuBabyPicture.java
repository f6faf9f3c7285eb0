/*
 * A popup menu with share and delete entries that both report to one listener from the caller, who
 * tells them apart by view id. Its width is measured from the content, and measured again whenever
 * the delete entry is shown or hidden, so the popup always fits the visible entries.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;

/**
 * The drop-down menu of the picture album: "share" and "delete" (R.id.menu_share and
 * R.id.menu_delete), both reported to the caller's click listener.
 */
public class MenuBabyPicture extends PopupWindow {

    private View mDeleteView;

    public MenuBabyPicture(Activity context, View.OnClickListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.menu_baby_picture, null);
        view.findViewById(R.id.menu_share).setOnClickListener(listener);
        mDeleteView = view.findViewById(R.id.menu_delete);
        mDeleteView.setOnClickListener(listener);
        setContentView(view);
        measureWidth();
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /** View.VISIBLE or View.GONE */
    public void setDeleteMenuVisible(int visibility) {
        mDeleteView.setVisibility(visibility);
        // Measuring again after the change lets the width shrink or grow with the delete entry.
        measureWidth();
    }

    private void measureWidth() {
        View view = getContentView();
        // UNSPECIFIED in both directions gives the content's natural width, not one limited by any
        // parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        setWidth(view.getMeasuredWidth());
    }
}
