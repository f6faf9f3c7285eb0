/*
 * RecyclerView asks getItemViewType for each position and gets back a layout id.
 * onCreateViewHolder inflates exactly that id, so every view type must be a layout resource.
 * onBindViewHolder then passes the holder, item, position and type to convert. The items list is
 * shared with subclasses and callers, and changes to it show only after the adapter is notified.
 */
package com.brasavel.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over a list of items: each row is inflated from one layout, or from the
 * layout a MultiTypeSupport picks per item, and filled by convert. The layout id is the view type.
 * com.recyclerloadandrefresh.library.CommonRecyclerAdapter is this class under the library's name.
 */
public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected List<T> items;
    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private MultiTypeSupport<T> mMultiTypeSupport;

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> items) {
        this.items = items;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    public CommonRecyclerAdapter(Context context, MultiTypeSupport<T> multiTypeSupport, List<T> items) {
        // The 0 layout id is never inflated, because getItemViewType asks mMultiTypeSupport
        // whenever it is set.
        this(context, 0, items);
        mMultiTypeSupport = multiTypeSupport;
    }

    @Override
    public int getItemViewType(int position) {
        return mMultiTypeSupport != null ? mMultiTypeSupport.getLayoutId(items.get(position), position) : mLayoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder(mInflater.inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, items.get(position), position, holder.getItemViewType());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items == null ? 0 : items.size();
    }

    public T getItemData(int position) {
        return items.get(position);
    }

    /** Takes the item out of the list; the caller notifies the adapter. */
    public void removeData(T item) {
        // Removes only the first element equal to item; an item that is not in the list leaves it
        // unchanged.
        items.remove(item);
    }

    /**
     * Subclasses can override this to return their own holder for each inflated row.
     */
    protected ViewHolder newHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    public abstract void convert(ViewHolder holder, T item, int position, int viewType);
}
