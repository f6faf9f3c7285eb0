/*
 * Binds a list of message beans into rows, one view holder per row, with its three text views
 * found once. The long-press listener is attached when a holder is created, not on each bind, and
 * reads the holder's position at press time, so a recycled row reports where it now stands. The
 * list is kept by reference, so the caller changes it and then notifies the adapter.
 */
package com.brasavel.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.SMSBean;
import com.brasavel.utils.CommonUtils;

import java.util.List;

/**
 * Rows of the watch's text messages: number, date and text. A long press reports the row's
 * position in the RecyclerView (which counts a refresh header the list may add).
 */
public class SMSRecyclerViewAdapter extends RecyclerView.Adapter<SMSRecyclerViewAdapter.SMSViewHolder> {

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    private Context mContext;
    private List<SMSBean> mData;
    private OnItemLongClickListener mListener;

    public SMSRecyclerViewAdapter(Context context, List<SMSBean> data) {
        mContext = context;
        mData = data;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mListener = listener;
    }

    @Override
    public SMSViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_sms, parent, false);
        final SMSViewHolder holder = new SMSViewHolder(view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onItemLongClick(v, holder.getLayoutPosition());
                    // Returning true consumes the press, so no click follows; with no listener
                    // set, the press passes on.
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SMSViewHolder holder, int position) {
        SMSBean bean = mData.get(position);
        holder.phone.setText(bean.getPhone());
        // CommonUtils formats the message time using the adapter's context.
        holder.date.setText(CommonUtils.formatDate(mContext, bean.getMsgTime()));
        holder.message.setText(bean.getMsg());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData != null ? mData.size() : 0;
    }

    static class SMSViewHolder extends RecyclerView.ViewHolder {
        TextView phone;
        TextView date;
        TextView message;

        SMSViewHolder(View view) {
            super(view);
            phone = (TextView) view.findViewById(R.id.tv_telephone_number);
            date = (TextView) view.findViewById(R.id.tv_date);
            message = (TextView) view.findViewById(R.id.sms_tv_context);
        }
    }
}
