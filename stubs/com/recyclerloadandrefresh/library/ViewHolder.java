package com.recyclerloadandrefresh.library;

import android.view.View;

/**
 * Stand-in for the recyclerloadandrefresh library's ViewHolder (not served): the project's own
 * com.brasavel.utils.ViewHolder under the library's name (HolderImageLoader comes with it).
 */
public class ViewHolder extends com.brasavel.utils.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }
}
