package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the recyclerloadandrefresh library's CommonRecyclerAdapter (not served): the
 * project's own com.brasavel.utils.CommonRecyclerAdapter under the library's name, whose rows are
 * held by this package's ViewHolder and filled by a convert that takes it.
 */
public abstract class CommonRecyclerAdapter<T> extends com.brasavel.utils.CommonRecyclerAdapter<T> {

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, items);
    }

    public CommonRecyclerAdapter(Context context, MultiTypeSupport<T> multiTypeSupport, List<T> items) {
        super(context, multiTypeSupport, items);
    }

    @Override
    protected com.brasavel.utils.ViewHolder newHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public final void convert(com.brasavel.utils.ViewHolder holder, T item, int position, int viewType) {
        convert((ViewHolder) holder, item, position, viewType);
    }

    public abstract void convert(ViewHolder holder, T item, int position, int viewType);
}
