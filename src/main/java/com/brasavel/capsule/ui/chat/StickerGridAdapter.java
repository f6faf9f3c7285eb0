/*
 * Supplies one page of a sticker grid and sends the tapped sticker as a chat message. Each cell's
 * global index is position + pagerIndex * pagerSize, used both for the code sent and for the
 * drawable shown. The partner's device type picks both the sticker list and the code format.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.CommonUtils;

import java.util.Locale;

public class StickerGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private int pagerIndex = 0;
    private int pagerSize = 8;
    private User currentUser;
    private HolderBean currentHolder;
    private boolean androidDeviceFlag;

    /**
     * This constructor leaves androidDeviceFlag false, so cells use sticker_1_list and plain
     * numeric codes.
     */
    public StickerGridAdapter(Context context, User user, HolderBean holderBean) {
        this.context = context;
        this.currentUser = user;
        this.currentHolder = holderBean;
        this.pagerIndex = 0;
        this.pagerSize = 8;

    }

    public StickerGridAdapter(Context context, User user, HolderBean holderBean, int pagerIndex, int pagerSize) {
        this.context = context;
        this.currentUser = user;
        this.currentHolder = holderBean;
        this.pagerIndex = pagerIndex;
        this.pagerSize = pagerSize;
        this.androidDeviceFlag = App.isAndroidDevice(currentHolder.getDevicetype());
    }

    @Override
    public int getCount() {
        return pagerSize;
    }

    @Override
    public String getItem(int position) {
        // The 1-based global index, e.g. page 1 of size 8 at position 3 gives 12, sent as 212 to
        // Android devices and 12 otherwise.
        int pos = position + pagerIndex * pagerSize + 1;
        if (androidDeviceFlag)
            return String.format(Locale.getDefault(), "2%02d", pos);
        else
            return pos + "";
    }

    @Override
    public long getItemId(int position) {
        // Indexes the list with the 0-based global index, so the page must lie within the chosen
        // list.
        return androidDeviceFlag ? ChatDatabase.sticker_2_list[position + pagerIndex * pagerSize]
                : ChatDatabase.sticker_1_list[position + pagerIndex * pagerSize];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item view is inflated on every call, with a 60dp minimum height.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
        ImageView ivExpre = (ImageView) view.findViewById(R.id.ivExpre);
        ivExpre.setImageResource((int) getItemId(position));
        view.setMinimumHeight(CommonUtils.dip2px(context, 60.0F));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long sendTime = System.currentTimeMillis();
        ChatMsgBean msgBean = new ChatMsgBean();
        msgBean.setMsgTime(sendTime);
        msgBean.setMsg(getItem(position));
        // Android devices get message type 5, others type 2.
        if (androidDeviceFlag)
            msgBean.setMsgType(5);
        else msgBean.setMsgType(2);
        msgBean.setFrom(String.valueOf(currentUser.getId()));
        msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager.getManager().sendMessage(context, msgBean, androidDeviceFlag);
    }

}
