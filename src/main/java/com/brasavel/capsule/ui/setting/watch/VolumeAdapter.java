/*
 * Binds a list of scheduled volume entries to list rows, showing each entry's time range, repeat
 * days, volume level and on/off switch. The host screen passes in the list, the family holder, the
 * user and a position callback. A row tap reports its position through that callback and then
 * opens WatchVolumeSettingActivity for a result. A switch toggle, wired only for admins, updates
 * the entry in place, sends the new status to the server and redraws when ApiCallback reports
 * success. ViewHolder instances are reused across rows, so each one carries the position it last
 * showed.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VolumeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<VolumeInfoBean> mDataList;
    private Context              mContext;
    private HolderBean           currentHolder;
    private User                 currentUser;
    /**
     * Receives the tapped row index before the edit screen opens, so the host knows which entry a
     * later update replaces.
     */
    private deliverClickPostion  mListener;

    public VolumeAdapter(List<VolumeInfoBean> list, Context context, HolderBean holder, User user,deliverClickPostion listener) {
        mDataList = list;
        mContext = context;
        currentHolder = holder;
        currentUser = user;
        mListener=listener;
    }

    /**
     * Swaps only the list reference; the caller must still call notifyDataSetChanged to redraw.
     */
    public void setDataList(List<VolumeInfoBean> volumeinfos) {
        mDataList = volumeinfos;
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public VolumeInfoBean getItem(int position) {
        // Missing data or a position past the end gives null, which onItemClick and
        // onCheckedChanged treat as nothing to do.
        if (mDataList != null && position < mDataList.size()) {
            return mDataList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup arg2) {
        ViewHolder viewHoder;
        View mView = convertView;
        if (mView == null) {
            mView = LayoutInflater.from(mContext).inflate(R.layout.listitem_volume_list, arg2,false);
            viewHoder = new ViewHolder(mView);
            mView.setTag(viewHoder);
        } else {
            viewHoder = (ViewHolder) mView.getTag();
        }
        // Set on every bind because a recycled holder may last have shown another row;
        // onCheckedChanged reads this to find its entry.
        viewHoder.pos = pos;
        final VolumeInfoBean bean = mDataList.get(pos);
        viewHoder.timeTv.setText(bean.getStartTime() + "-" + bean.getEndTime());
        String detail = repeatExpression2text(bean.getRepeatExpression());
        viewHoder.detailTv.setText(detail);
        // The listener is cleared before setChecked so that restoring a recycled row's state does
        // not fire onCheckedChanged and send a server update. It is reattached below only for
        // admins, so other users' switches never send a request.
        viewHoder.chk.setOnCheckedChangeListener(null);
        viewHoder.chk.setChecked(bean.isStatus());
        viewHoder.valueTx.setText(String.valueOf(bean.getVolumeValue()));
        // A volume of 0 shows the mute icon; any other value shows the volume icon.
        if(bean.getVolumeValue()==0){
            viewHoder.volumeImage.setImageResource(R.drawable.mute);
        }else{
            viewHoder.volumeImage.setImageResource(R.drawable.volume);
        }
        // if the user account is the family admin
        if (currentHolder.isAdmin()) {
            // set the on check change listener
            viewHoder.chk.setOnCheckedChangeListener(viewHoder);
        }
        // set the background color
        mView.setBackgroundColor(mContext.getResources().getColor(bean.isStatus() ? R.color.white : R.color.gray_white));
        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // Records the position with the host first, then passes the tapped entry and the whole
        // list to the editor; request code 101 equals VolumeListActivity.REQUEST_CODE.
        VolumeInfoBean bean = getItem(index);
        if (bean != null) {
            mListener.setPostion(index);
            Intent intent = new Intent(mContext, WatchVolumeSettingActivity.class);
            intent.putExtra("holder_volume", bean);
            intent.putExtra("volume_list", (Serializable) mDataList);
            ((Activity) mContext).startActivityForResult(intent, 101);
        }
    }

    /**
     * Caches one row's views and acts as that row's switch listener.
     */
    class ViewHolder implements CompoundButton.OnCheckedChangeListener {
        int      pos;
        TextView timeTv;
        TextView detailTv;
        CheckBox chk;
        TextView valueTx;
        ImageView volumeImage;
        View     root;

        ViewHolder(View mView) {
            timeTv = (TextView) mView.findViewById(R.id.volume_list_tv_time);
            detailTv = (TextView) mView.findViewById(R.id.volume_list_tv_detail);
            chk = (CheckBox) mView.findViewById(R.id.volume_list_chk_onoff);
            valueTx=(TextView)mView.findViewById(R.id.volume_list_tv_value);
            volumeImage=(ImageView)mView.findViewById(R.id.volume_list_img);
            // getView replaces this listener: it clears it on each bind and reattaches it only for
            // admins.
            chk.setOnCheckedChangeListener(this);
            root = mView;
        }

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean state) {
            // The bean's status and the row colour change before the request is sent, so the row
            // shows the new state at once; ApiCallback only dismisses the progress and redraws.
            VolumeInfoBean bean = getItem(pos);
            if (bean != null) {
                root.setBackgroundColor(mContext.getResources().getColor(state ? R.color.white : R.color.gray_white));
                bean.setStatus(state);
                SWHttpApi.holderVolumeUpdateStatus(new ApiCallback(), (long) currentUser.getId(), currentHolder.getHolderId(), bean.getVolumeId(), state);
                ProgressHUD.showProgress(mContext, R.string.sos_seting);
            }
        }
    }

    /**
     * On success, hides the progress and redraws the list. On failure, dismisses the progress and
     * then shows the server message, or a network error when no result came back.
     */
    private class ApiCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean success, String statusCode, ApiEnum type, ReturnBean<?> result, Object data) {
            if (success) {
                ProgressHUD.dismissProgress(mContext);
                notifyDataSetChanged();
            } else {
                ProgressHUD.dismissProgress(mContext);
                if (result != null) {
                    ProgressHUD.dismissProgress(mContext, false, result.getMessage());
                } else {
                    ProgressHUD.dismissProgress(mContext, false, R.string.unknown_network_error);
                }
            }
        }
    };

    /**
     * Turns a seven-character day mask into text. Three exact masks map to fixed labels. Any other
     * mask lists the short day name at each index holding '1', each followed by a space, so index
     * i must match entry i of week_days_short. For example, "0100100" yields weekDays[1] + " " +
     * weekDays[4] + " ", and "0000000" yields an empty string.
     */
    private String repeatExpression2text(String repeat) {
        String result = null;
        if ("0111110".equals(repeat)) { // weekday
            result = mContext.getResources().getString(R.string.clock_weekday);
        } else if ("1111111".equals(repeat)) { // everyday
            result = mContext.getResources().getString(R.string.clock_everyday);
        } else if ("1000001".equals(repeat)) { // weekend
            result = mContext.getResources().getString(R.string.clock_weekend);
        } else { // custom
            String[] weekDays = mContext.getResources().getStringArray(R.array.week_days_short);
            StringBuffer sb = new StringBuffer();
            char[] flags = repeat.toCharArray();
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == '1') {
                    sb.append(weekDays[i]).append(" ");
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Splits a millisecond timestamp into an "HH:mm" string in the default time zone plus an am/pm
     * label. Hours 12 to 23 get the afternoon label and 0 to 11 the before-noon label, so 13:05
     * gives {"13:05", afternoon}.
     */
    private String[] stamp2time(long time) {
        String[] result = new String[2];

        Date date = new Date(time);

        String hour = new SimpleDateFormat("HH").format(date);
        int hourNum = Integer.parseInt(hour);
        String amPm = null;
        if (12 < hourNum) {
            amPm = mContext.getResources().getString(R.string.afternoon);
        } else {
            if (12 == hourNum) {
                amPm = mContext.getResources().getString(R.string.afternoon);
            } else if (0 == hourNum) {
                amPm = mContext.getResources().getString(R.string.beforenoon);
            } else {
                amPm = mContext.getResources().getString(R.string.beforenoon);
            }
        }
        String min = new SimpleDateFormat("mm").format(date);
        result[0] = hour + ":" + min;
        result[1] = amPm;

        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    /**
     * Implemented by the host to learn which row was tapped.
     */
    interface deliverClickPostion{
        void setPostion(int postion);
    };
}
