/*
 * Wraps one RecyclerView row and finds its child views by id on first use, keeping each found view
 * so that rebinding a recycled row never searches the view tree again. Every setter goes through
 * getView, casts the result to the widget type it needs and applies one property. Most setters
 * return the holder, so calls can be chained while binding. Listeners and the tag go either on a
 * child view or on the row's own itemView. Loading an image from a URL is left to a
 * HolderImageLoader the caller supplies, which gets the row's context and the target ImageView.
 */
package com.brasavel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row of a CommonRecyclerAdapter: looks each view up by id once and keeps it, and sets
 * the row's texts, images, visibility and listeners. com.recyclerloadandrefresh.library.ViewHolder
 * is this class under the library's name.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Cache from view id to the view found for it; a SparseArray keyed by int avoids boxing the
     * ids. It lives as long as the holder, and the holder is reused across bindings.
     */
    private final SparseArray<View> mViews = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Checks the cache first and searches itemView's subtree only on a miss, storing what it
     * finds; a second call with the same id returns the same object without a search.
     */
    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    /**
     * Because of the cast, an id whose view is not a TextView throws ClassCastException here; the
     * same holds for every TextView and ImageView helper below.
     */
    public ViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    /**
     * An int argument always picks this overload and is read as a string resource id, so a number
     * meant to be shown must be passed as a CharSequence, such as String.valueOf(n).
     */
    public ViewHolder setText(int viewId, int textRes) {
        ((TextView) getView(viewId)).setText(textRes);
        return this;
    }

    public ViewHolder setText(int viewId, CharSequence text, TextView.BufferType type) {
        ((TextView) getView(viewId)).setText(text, type);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
        return this;
    }

    public ViewHolder setTextTypeface(int viewId, Typeface typeface) {
        ((TextView) getView(viewId)).setTypeface(typeface);
        return this;
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public ViewHolder setViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public ViewHolder setImagetSrc(int viewId, int drawableRes) {
        ((ImageView) getView(viewId)).setImageResource(drawableRes);
        return this;
    }

    public ViewHolder setBackgroundResource(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    /**
     * From here on the helpers return void, so a chain of setters has to end before them.
     */
    public void setImageLevel(int viewId, int level) {
        ((ImageView) getView(viewId)).setImageLevel(level);
    }

    public Drawable getImageDrawable(int viewId) {
        return ((ImageView) getView(viewId)).getDrawable();
    }

    public ViewGroup.LayoutParams getLayoutParams(int viewId) {
        return getView(viewId).getLayoutParams();
    }

    public void setLayoutParams(int viewId, ViewGroup.LayoutParams params) {
        getView(viewId).setLayoutParams(params);
    }

    public void setPadding(int viewId, int left, int top, int right, int bottom) {
        getView(viewId).setPadding(left, top, right, bottom);
    }

    /** A disabled view takes no clicks. */
    public void setClickEnabled(int viewId, boolean enabled) {
        getView(viewId).setEnabled(enabled);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    /**
     * Puts one listener on several views; the listener can tell them apart by the id of the view
     * it receives.
     */
    public void setOnClickListener(int[] viewIds, View.OnClickListener listener) {
        for (int viewId : viewIds) {
            setOnClickListener(viewId, listener);
        }
    }

    public void setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        getView(viewId).setOnLongClickListener(listener);
    }

    public void setItemOnClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void setItemOnLongClickListener(View.OnLongClickListener listener) {
        itemView.setOnLongClickListener(listener);
    }

    /** Tags the row's own view, where its click listener can read the tag back. */
    public void setTag(Object tag) {
        itemView.setTag(tag);
    }

    /**
     * The URL comes from the loader itself and is fixed when the loader is created, so one loader
     * is made per image to show.
     */
    public void setImageByUrl(int viewId, HolderImageLoader loader) {
        loader.displayImage(itemView.getContext(), (ImageView) getView(viewId), loader.getUrl());
    }

    /**
     * Loads an image from a URL into a row's ImageView; the caller chooses how (Glide, BitmapUtils...).
     */
    public static abstract class HolderImageLoader {
        /**
         * Set once in the constructor and handed back to displayImage by setImageByUrl.
         */
        private final String mUrl;

        public HolderImageLoader(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        public abstract void displayImage(Context context, ImageView imageView, String url);
    }
}
