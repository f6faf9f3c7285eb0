/*
 * Holds one menu button's settings. A row reads them only once, while building its buttons, so
 * changing an item afterwards does not change buttons that already exist.
 */
package com.brasavel.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a title on a background, width in pixels, title size in sp.
 */
public class SwipeMenuItem {

    private Context mContext;
    private String mTitle;
    private int mTitleColor = 0xFFFFFFFF;
    /**
     * Title size in sp, 16 by default; the title colour defaults to opaque white.
     */
    private int mTitleSize = 16;
    private Drawable mBackground;
    /**
     * The width is 0 by default, and a row whose items all have width 0 has no menu and cannot be
     * swiped, because hasMenu checks their summed width.
     */
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(int resId) {
        // The string is read from resources when this is called.
        mTitle = mContext.getString(resId);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleSize(int sp) {
        mTitleSize = sp;
    }

    int getTitleSize() {
        return mTitleSize;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    Drawable getBackground() {
        return mBackground;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
