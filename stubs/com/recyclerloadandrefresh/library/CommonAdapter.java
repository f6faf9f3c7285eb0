package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Stand-in for the recyclerloadandrefresh library's CommonAdapter (not served): a ListView/GridView
 * adapter over a list, each row inflated from one layout, reused through its BaseViewHolder and
 * filled by convert.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected List<T> mData;
    private final LayoutInflater mInflater;
    private final int mLayoutId;

    public CommonAdapter(List<T> data, Context context, int layoutId) {
        mData = data;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = convertView == null
                ? new BaseViewHolder(mInflater.inflate(mLayoutId, parent, false))
                : (BaseViewHolder) convertView.getTag();
        convert(holder, getItem(position), position);
        return holder.itemView;
    }

    public abstract void convert(BaseViewHolder holder, T item, int position);
}
