/*
 * Watches its own scroll position and calls the listener each time a downward scroll leaves the
 * bottom of its first child in view. The loading flag suppresses this, so callers set it while
 * fetching and clear it afterwards.
 */
package com.brasavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that asks its listener for more when it is scrolled to the bottom, unless it is
 * marked as loading.
 */
public class LoadScrollView extends ScrollView {

    public interface OnLoadDataListener {
        void onLoadMore();
    }

    private OnLoadDataListener mListener;
    private boolean mLoading;

    public LoadScrollView(Context context) {
        super(context);
    }

    public LoadScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadDataListener(OnLoadDataListener listener) {
        mListener = listener;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        if (mListener != null && !mLoading && child != null && t > oldt
                && child.getBottom() <= t + getHeight() - getPaddingBottom()) {
            mListener.onLoadMore();
        }
    }
}
