/*
 * Turns a list of SMSBean records into swipeable rows showing phone number, formatted message time
 * and message text, reusing inflated rows through a ViewHolder kept as the view tag. Each row is a
 * SlideLayout whose open and close events update one field shared by all rows, so a tap on any row
 * can close whichever menu is open. Taps on a row's delete view are reported by position to the
 * listener passed to setDeleteListener.
 */
package com.brasavel.widget.refreshlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.SMSBean;
import com.brasavel.utils.CommonUtils;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {

  private Context mContext;
  private List<SMSBean> mData;
  private SlideLayout mSlideLayout;
  private DeleteListener mDeleteListener;

  public ListViewAdapter(Context context, List<SMSBean> data) {
    this.mData = data;
    this.mContext = context;
  }

  @Override
  public int getCount() {
    // A null list shows no rows; getItem and getView index mData directly, so they depend on this
    // count to bound positions.
    return null != mData ? mData.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return mData.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflated with the parent for layout params but not attached, because ListView adds the
      // returned row itself.
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_list_item_content, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    SMSBean bean = mData.get(position);
    holder.tvTelephoneNumber.setText(bean.getPhone());
    holder.tDate.setText(CommonUtils.formatDate(mContext, bean.getMsgTime()));
    holder.tvContext.setText(bean.getMsg());
    // The click listener is rebound on every call so that a recycled row reports its current
    // position, not the one it was first built for.
    holder.tvDelete.setOnClickListener(v -> {
      if (null != mDeleteListener) {
        mDeleteListener.deleteListener(position);
      }
    });
    // mSlideLayout holds the row whose menu is open, so a tap on any row can close it through onClick.
    ((SlideLayout) convertView).setOnSlideChangeListenr(new SlideLayout.onSlideChangeListenr() {
      @Override
      public void onMenuOpen(SlideLayout mSlideLayout1) {
        mSlideLayout = mSlideLayout1;
      }

      @Override
      public void onMenuClose(SlideLayout mSlideLayout1) {
        if (mSlideLayout != null) {
          mSlideLayout = null;
        }
      }
      @Override
      public void onClick(SlideLayout mSlideLayout1) {
        // The tracked row may be a different row from the one tapped, so this is what closes a
        // menu left open elsewhere.
        if (mSlideLayout != null) {
          mSlideLayout.closeMenu();
        }
      }
    });
    return convertView;
  }

  static class ViewHolder {
    TextView tvTelephoneNumber;
    TextView tDate;
    TextView tvDelete;
    TextView tvContext;

    ViewHolder(View view) {
      tvTelephoneNumber = (TextView) view.findViewById(R.id.tv_telephone_number);
      tDate = (TextView) view.findViewById(R.id.tv_date);
      tvDelete = (TextView) view.findViewById(R.id.menu_delete);
      tvContext = (TextView) view.findViewById(R.id.sms_tv_context);
      tvDelete = (TextView) view.findViewById(R.id.tv_delete);
    }
  }

  public void setDeleteListener(DeleteListener mDeleteListener) {
    this.mDeleteListener = mDeleteListener;
  }

  public interface DeleteListener {
    void deleteListener(int position);
  }
}
