package com.recyclerloadandrefresh.library;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the recyclerloadandrefresh library's BaseViewHolder (not served): the holder of one
 * CommonAdapter row (ListView, GridView), kept in the row view's tag. Its setters and
 * HolderImageLoader are com.brasavel.utils.ViewHolder's, which works on any row view.
 */
public class BaseViewHolder extends com.brasavel.utils.ViewHolder {

    public BaseViewHolder(View convertView) {
        super(convertView);
        convertView.setTag(this);
    }

    /** Sizes the row itself, e.g. a square grid cell. */
    public void setItemLayoutParams(int width, int height) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = width;
        params.height = height;
        itemView.setLayoutParams(params);
    }
}
