/*
 * Binds PushMessageData items into list rows and reacts to taps on them. convert sets the time
 * label, picks the visible views with setViewByType and the icon and text with setIconByType, and
 * installs listeners that lead to handlerItemOnClick, handlerViewHodlerOnClick and
 * showDeleteDialog. Accept, refuse and delete requests go through SWHttpApi with one shared
 * ApiCallback, which updates DBAdapter, the item and the list when the result arrives. Records
 * play through one shared MediaPlayer, with currentPlayFlag, adPlaying, downloadingItem and
 * localPath tracking which row plays or downloads. setHolder should be called before rows are
 * tapped or results arrive, since those paths read mHolder without a null check.
 */
package com.brasavel.capsule.ui.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.util.LogUtils;
import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class MessageRecyclerAdapter extends
        CommonRecyclerAdapter<PushMessageData> {
    private Context mContext;
    /**
     * Animation of the record icon most recently started; it is stopped before any record click is
     * handled, on completion, on an empty URL and on playback errors, and convert reassigns it
     * when the playing row is rebound.
     */
    private AnimationDrawable adPlaying;
    /**
     * Position of the row whose record was last started, or -1 for none; set when a record is
     * clicked on another row, cleared on completion or by resetCurrentPlayFlag, and compared with
     * each bound position in convert.
     */
    private int currentPlayFlag = -1;
    /**
     * One player shared by all rows; playRecord resets it before loading a file, so starting
     * another row's record ends the one playing.
     */
    private MediaPlayer mediaPlayer;
    private User user;
    /**
     * One callback for every request; each request passes its PushMessageData, which comes back as
     * extra and is how a result is matched to its item.
     */
    private BaseApi.Callback mApiCallback;
    private Handler mHandler;
    /**
     * Holder whose messages are listed; its name fills some texts and its id decides whether an
     * API result touches this list.
     */
    private HolderBean mHolder;
    /**
     * Set by playRecord before a download starts and read in onSuccess when the download ends.
     * Because there is only one field, a later playRecord call replaces the path, so only the
     * download of the latest call is played.
     */
    private String localPath;
    /**
     * Item whose record file is still downloading, or null. onSuccess plays a finished download
     * only for this item, and a second click on its row does not start the player while it is set.
     */
    private PushMessageData downloadingItem;
    /**
     * Maps each holder to the item it shows now; weak keys let discarded holders be collected. The
     * geocoding handler checks it so an address that arrives after the holder was rebound to
     * another item is dropped.
     */
    private final Map<ViewHolder, PushMessageData> boundItems = new WeakHashMap<ViewHolder, PushMessageData>();

    /**
     * Single-layout form; like the other constructor it reads the current user and creates the
     * shared player and callback.
     */
    public MessageRecyclerAdapter(Context mContext, int layoutId,
            List<PushMessageData> datas, Handler handler) {
        super(mContext, layoutId, datas);
        this.mContext = mContext;
        user = App.getUser(mContext);
        mediaPlayer = new MediaPlayer();
        mHandler = handler;
        mApiCallback = new ApiCallback();
    }

    /**
     * Multi-type form with the same setup as the single-layout constructor.
     */
    public MessageRecyclerAdapter(Context context,
            MultiTypeSupport<PushMessageData> multiTypeSupport,
            List<PushMessageData> datas, Handler handler) {
        super(context, multiTypeSupport, datas);
        this.mContext = context;
        user = App.getUser(mContext);
        mediaPlayer = new MediaPlayer();
        mHandler = handler;
        mApiCallback = new ApiCallback();
    }

    /**
     * Needed before rows are tapped, before API results arrive, and for holder names in the texts
     * of types 15 and 17.
     */
    public void setHolder(HolderBean holder) {
        this.mHolder = holder;
    }

    /**
     * Rebinds a recycled row: the holder-item pair is recorded first so late geocoder results can
     * be checked, then listeners capturing this position are installed, then time, views and icon
     * are filled. The two buttons and the record icon share handlerViewHodlerOnClick, which tells
     * them apart by view id.
     */
    @Override
    public void convert(final ViewHolder holder,
            final PushMessageData item, final int position, int itemViewType) {
        boundItems.put(holder, item);
        holder.setOnClickListener(R.id.list_msg_btn_accept,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlerViewHodlerOnClick(v.getId(), position, holder);
                    }
                });

        holder.setOnClickListener(R.id.list_msg_btn_refuse,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlerViewHodlerOnClick(v.getId(), position, holder);
                    }
                });

        holder.setOnClickListener(R.id.list_msg_iv_record,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handlerViewHodlerOnClick(v.getId(), position, holder);
                    }
                });
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerItemOnClick(position);
            }
        });
        holder.setItemOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(position);
                return true;
            }
        });
        // Falls back to getDatatime when getDate is null or empty; formatDate expects the form
        // date, space, time.
        String date = item.getDate();
        String strDate = formatDate(TextUtils.isEmpty(date) ? item
                .getDatatime() : date);
        holder.setText(R.id.tv_time_one, strDate);
        // setViewByType must run first, because setIconByType, through handlerSystemMsg and the
        // follow handlers, then overrides the arrow, sound layout and button layout for some
        // types.
        setViewByType(holder, item.getType());
        setIconByType(holder, item.getType(), item);

        // This bind only ever shows topLine; nothing here hides it again for other positions.
        if (position == 0) {
            holder.setViewVisibility(R.id.topLine, View.VISIBLE);
        }

        // Restores the playing row after rebinding: the animation is fetched anew from this holder
        // so later stops act on the visible row, and it runs only while the player is playing, so
        // a paused record stays still.
        if (currentPlayFlag == position) {
            holder.setImagetSrc(R.id.list_msg_iv_record,
                    R.drawable.record_play);
            
            adPlaying = (AnimationDrawable) holder.getImageDrawable(R.id.list_msg_iv_record);
            if(mediaPlayer.isPlaying()){
                adPlaying.start();
            }else{
                adPlaying.stop();
            }
        } else {
            holder.setImagetSrc(R.id.list_msg_iv_record,
                    R.drawable.record_play_normal);
        }
    }

    /**
     * Opens the view for a tapped row and marks it read. Taps closer than MIN_CLICK_DELAY_TIME to
     * the last accepted one are ignored: with the last at 5000 ms, a tap at 5800 returns, and one
     * at 6000 goes on since 1000 is not below 1000. The read update runs unless the item has no
     * detail in the last branch.
     */
    private void handlerItemOnClick(int position) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return;
        }
        lastClickTime = currentTime;
        PushMessageData itemData = getItemData(position);

        // Type 52 opens the photo view with the holder name, so mHolder must be set here.
        if (itemData.getType() == 52) {
            Intent viewintent = new Intent(mContext, PhotoViewActivity.class);
            viewintent.putExtra("url",itemData.getFullTapUrl());
            viewintent.putExtra("date", itemData.getDate());
            viewintent.putExtra("imei",itemData.getImei());
            viewintent.putExtra("nickname", mHolder.getHolderName());
            mContext.startActivity(viewintent);
        } else if (itemData.getType() == 1) {
            if (!StringUtil.isEmpty(itemData.getFullTapUrl())) {
                Intent viewintent = new Intent();
                viewintent.setClass(mContext, WebViewActivity.class);
                viewintent.putExtra("url", itemData.getFullTapUrl());
                mContext.startActivity(viewintent);
            }
        } else {
            if (!itemData.hasDetail()) {
                return;
            }
            // Coordinates are scaled by 1e6 and cut to int, so a longitude of 116.5 gives
            // 116500000, while any value under 0.000001 in size becomes 0 and counts as missing,
            // which shows the coordinate toast instead of the map.
            int fangxian_long = (int) (StringUtil.toDouble(
                    itemData.getLongitude(), 0) * 1e6);
            int fangxian_lat = ((int) (1e6 * StringUtil.toDouble(
                    itemData.getLatitude(), 0)));
            if (fangxian_long != 0 && fangxian_lat != 0) {
                Intent intent = new Intent(mContext,
                        PushMsgDetailMapActivity.class);
                intent.putExtra("messagedata",
                        itemData);
                mContext.startActivity(intent);
            } else {
                ToastUtil.show(mContext, mContext.getResources().getString(R.string.coordinate_info));
            }
        }
        // Saves the read flag to the database and the item, then redraws so the row shows it.
        if (itemData.getIsRead() == 0) {
            DBAdapter.updateIsRead(mContext, itemData);
            itemData.setIsRead(1);
            notifyDataSetChanged();
        }
    }


    /**
     * Most types show checkMsg(item). Types 15 and 17 format a resource with the holder name,
     * empty when no holder is set; 13 sets only the icon because setViewByType hid its content;
     * 12, 25 and 26 geocode when the item has no address; unlisted types go to handlerSystemMsg,
     * which also covers follow requests.
     */
    private void setIconByType(final ViewHolder holder, final int type, PushMessageData item) {
        switch (type) {
            case 1:
            case 19:
            case 10000:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_system_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 15:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_secrity_icon);
                String content = mContext.getResources().getString(
                        R.string.message_Beyond_the_fence);
                String locaName = String.format(content,
                        mHolder != null ? mHolder.getHolderName() : "");
                // A non-null message is used as is, even when empty; only null falls back to the
                // formatted text.
                holder.setText(R.id.tv_content, item.getMsg() != null ? item.getMsg() : locaName);
                break;
            case 14:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_sos_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 17:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_electic_icon);
                Locale locale = Locale.getDefault();
                String locale_str = mContext.getString(R.string.message_electricity_shortage);
                String str = String.format(locale, locale_str, mHolder != null ? mHolder.getHolderName() : "");
                // The formatted text is put on a new line below a non-null message.
                holder.setText(R.id.tv_content, item.getMsg() != null ? item.getMsg() + "\n" + str : str);
                break;
            case 12:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_location_icon);
                // Items with an address show checkMsg; others have tv_content filled by a lookup
                // from their coordinates, and the same rule holds for 25 and 26.
                if (item.getAddress() != null) {
                    holder.setText(R.id.tv_content, checkMsg(item));
                } else {
                    setShowAdress(holder, item, 12);
                }
                break;
            case 13:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_record_icon);
                break;
            case 25:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_call_icon);
                if (item.getAddress() != null) {
                    holder.setText(R.id.tv_content, checkMsg(item));
                } else {
                    setShowAdress(holder, item, 25);
                }
                break;
            case 24:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_move_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 27:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_friend_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 26:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_poweroff_icon);
                if (item.getAddress() != null) {
                    holder.setText(R.id.tv_content, checkMsg(item));
                } else {
                    setShowAdress(holder, item, 26);
                }
                break;
            case 20:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_nomove_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 21:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_money_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 53:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_falloff_icon);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 52:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.icon_fun_block_rmon_pic);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            case 28:
                holder.setImagetSrc(R.id.iv_message_type,
                        R.drawable.message_important_notice);
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
            default:
                handlerSystemMsg(holder, item);
                break;

        }
    }

    /**
     * Looks up a text address for the item's coordinates on a worker thread and shows it in
     * tv_content. The Handler is built on the calling thread, the UI thread during binding, so
     * handleMessage runs there. Nothing is started when coordinates are empty or out of range, and
     * a lookup that throws or finds nothing leaves tv_content as it was.
     */
    private void setShowAdress(final ViewHolder holder, final PushMessageData item,
            final int messageType) {
        // One-element array through which the worker thread hands the text to the handler; if the
        // address has no lines the text stays empty and the handler shows the loading string.
        final String[] address = {""};
        final Handler setTextHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The message's what is the message type. All callers pass 12, 25 or 26, so it is
                // never 0, and the text is set while the holder still shows this item.
                if (msg.what != 0 && boundItems.get(holder) == item) {
                    if (!"".equals(address[0])) {
                        holder.setText(R.id.tv_content, address[0]);
                    } else {
                        holder.setText(R.id.tv_content, R.string.adress_loading);
                    }
                }

                return true;
            }
        });

        // Both coordinates must be non-empty and strictly inside the open ranges, so latitude 90
        // or longitude -180 skips the lookup; a non-numeric string makes parseDouble throw here on
        // the binding thread.
        if (item.getAddress() == null && !TextUtils.isEmpty(item.getLatitude())
                && !TextUtils.isEmpty(item.getLongitude())
                && Double.parseDouble(item.getLatitude()) > -90
                && Double.parseDouble(item.getLatitude()) < 90
                && Double.parseDouble(item.getLongitude()) > -180
                && Double.parseDouble(item.getLongitude()) < 180) {

            // reverse geocoding runs off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Geocoder g = new Geocoder(mContext);
                    try {
                        // Asks for at most one result; the first address's lines are joined with
                        // newlines, so lines A and B become "A\nB".
                        List<Address> lstAddress = g.getFromLocation(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude()), 1);
                        if (lstAddress != null && !lstAddress.isEmpty()) {
                            Address addr = lstAddress.get(0);
                            String addressStr = "";
                            for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                                addressStr += i == 0 ? addr.getAddressLine(i) : "\n" + addr.getAddressLine(i);
                            }
                            address[0] = addressStr;
                            setTextHandler.sendEmptyMessage(messageType);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * Handles types setIconByType does not list: hides the arrow and sound layout, shows the
     * system icon, and sends types 4 and 5 to the follow handlers and the rest to checkMsg.
     */
    private void handlerSystemMsg(ViewHolder holder, final PushMessageData item) {
        holder.setViewVisibility(R.id.iv_right, View.GONE);
        holder.setImagetSrc(R.id.iv_message_type,
                R.drawable.message_system_icon);
        holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
        int type = item.getType();
        switch (type) {
            // 关注请求
            case 4:
                handlerApplyFollowMsg(holder, item);
                break;
            case 5:
                hanlerInviteFollowMsg(holder, item);
                break;
            default:
                holder.setText(R.id.tv_content, checkMsg(item));
                break;
        }
    }

    /**
     * 处理邀请关注按钮状态
     * @param holder
     * @param item
     */
    private void hanlerInviteFollowMsg(ViewHolder holder, PushMessageData item) {
        // If the current user is the item's admin, the text names both phones and the device and
        // the buttons are hidden. Otherwise it names the admin phone, or the device name when that
        // phone is empty, and getState sets the buttons: 0 hides them, 1 shows a disabled agreed
        // label, -1 a disabled refused label, and other values leave the buttons as the last bind
        // set them.
        String msg = "";
        if(item.getAdminId() == App.getUser(mContext).getId()){
            msg = String.format(mContext.getString(R.string.message_phone_apply_other_attention), 
                    CommonUtils.respaceJtoA(item.getAdminMobile()), 
                    CommonUtils.respaceJtoA(item.getMemberMobile()), 
                            StringUtil.isEmpty(item.getName())?item.getImei():item.getName());
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
        }else{
            String name = !TextUtils.isEmpty(item.getName()) ? item.getName() : item.getImei();
            String adminMobile = TextUtils.isEmpty(item.getAdminMobile()) ? name : CommonUtils.respaceJtoA(item.getAdminMobile()); 
            msg = String.format(mContext.getString(R.string.message_phone_apply_attention), adminMobile, name);
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
            switch (item.getState()) {
                case 0:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                    break;
                case 1:
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE);
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                case -1:
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                default:
                    break;
            }
        }
        holder.setText(R.id.tv_content, msg);
    }

    /**
     * Splits on whether the item's member id is the current user's id. If so, the text uses the
     * device name, or the IMEI when empty, and buttons appear only for a decided state (1 or -1).
     * Otherwise the text names the member's phone and device, and state 0 shows agree and refuse,
     * 1 a disabled agreed label with its own text, and -1 a disabled refused label.
     */
    private void handlerApplyFollowMsg(ViewHolder holder, PushMessageData item) {
        if(item.getMemberId() == user.getId()){
            //我申请关注终端
            if(!StringUtil.isEmpty(item.getName())){
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention), item.getName()));
            }else{
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention), item.getImei()));
            }
            switch (item.getState()) {
                case 0://待批准
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE); 
                    break;
                case 1:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE); 
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false); 
                    break;
                case -1:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false); 
                    break;
                default:
                    break;
            }
        }else{
            if(!StringUtil.isEmpty(item.getName())){
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone), item.getMemberMobile(), item.getName()));
            }else{
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone), item.getMemberMobile(), item.getImei()));
            }
            //用手机申请关注我的终端
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
            switch (item.getState()) {
                case 0://待批准
                    if (item.getMemberId() == user.getId()) {
                        holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                        holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                        holder.setText(R.id.list_msg_btn_accept, R.string.agree);
                        holder.setText(R.id.list_msg_btn_refuse,
                                R.string.refuse);
                    } else {
                        holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                        holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                        holder.setText(R.id.list_msg_btn_accept, R.string.agree);
                        holder.setText(R.id.list_msg_btn_refuse,
                                R.string.refuse);
                    }
                    // Re-enabled for pending rows because a recycled holder may still carry the
                    // disabled buttons of a decided item.
                    holder.setClickEnabled(R.id.list_msg_btn_accept, true);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, true);
                    break;
                case 1: //已经同意
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE);
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    if(!StringUtil.isEmpty(item.getName())){
                        holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone_agree), item.getMemberMobile(), item.getName()));
                    }else{
                        holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone_agree), item.getMemberMobile(), item.getImei()));
                    }
                    break;
                case -1://已经拒绝
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each branch sets all four of arrow, button layout, sound layout and content text, so a
     * recycled row keeps nothing from another type; only 13 shows the sound layout and hides the
     * text.
     */
    private void setViewByType(ViewHolder holder, int type) {
        switch (type) {
            case 12:
            case 14:
            case 15:
            case 17:
            case 20:
            case 24:
            case 25:
            case 26:
                holder.setViewVisibility(R.id.iv_right, View.VISIBLE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
            case 13:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound,
                        View.VISIBLE);
                holder.setViewVisibility(R.id.tv_content, View.GONE);
                break;
            case 52:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
            default:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
        }
    }

    /**
     * @Title: formatDate
     * @Description: 转换时间函数
     */
    public String formatDate(String time) {
        // Builds a two-line label: day values 0 and 1 from CommonUtils.getDay give the today and
        // yesterday strings, otherwise month-day from a date with three dash parts or else the
        // whole date. The time drops its last colon part, so 12:30:45 becomes 12:30. Null gives
        // the app name and text without a space gives a single space.
        if (time == null) {
            return mContext.getString(R.string.app_name);
        }
        String[] split_time = time.split(" ");

        if (split_time.length > 1) {

            long day = CommonUtils.getDay(split_time[0]);
            int hourSplit = split_time[1].lastIndexOf(":");
            String tempTime = "";
            // Needs the last colon at index 2 or later, so "5:30" gives an empty time while
            // "05:30" gives "05".
            if (hourSplit-1 > 0) {
                tempTime = split_time[1].substring(0, split_time[1].lastIndexOf(":")); // 时间
            }
            
            if (day == 0) {
                return " " + mContext.getString(R.string.home_today) + "\r\n" + tempTime;
            } else if (day == 1) {
                return " " + mContext.getString(R.string.home_yestoday) + "\r\n" + tempTime;
            } else {
                // With year, month and day parts the label is "month-day"; fewer parts keep the
                // full date text.
                String[] dates = split_time[0].split("-");
                if (dates.length > 2) {
                    return dates[1] + "-" + dates[2] + "\r\n" + tempTime;
                } else {
                    return split_time[0] + "\r\n" + tempTime;
                }
            }

        } else {
            return " ";
        }
    }

    /**
     * Least gap in milliseconds between accepted row taps; lastClickTime holds the time of the
     * last accepted tap.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    /**
     * Remark first, then message, skipping values that are empty or the literal text "null"; ""
     * when neither qualifies.
     */
    private String checkMsg(PushMessageData item) {

        if (!StringUtil.isEmpty(item.getRemark()) && !item.getRemark().equals("null")) {
            return item.getRemark();
        } else if (!StringUtil.isEmpty(item.getMsg()) && !item.getMsg().equals("null")) {
            return item.getMsg();
        }
        return "";
    }

    /**
     * Accept and refuse show a progress dialog and send the request; the outcome arrives in
     * ApiCallback.onApiResult. The record icon toggles playback: on the current row it pauses a
     * playing record or resumes a paused one unless its file is still downloading; on another row
     * it makes that row current, starts its animation and loads the file through playRecord.
     */
    private void handlerViewHodlerOnClick(int resId, final int position,
            final ViewHolder holder) {
        final PushMessageData msg = getItemData(position);
        switch (resId) {
            case R.id.list_msg_btn_accept:
                LogUtils.e("memberid:"+msg.getMemberId()+"****imei:"+msg.getImei()+"*****messageId"+msg.getMessageId());
                ProgressHUD.showProgress(mContext, R.string.loading);
                SWHttpApi.passApply(mApiCallback, msg);
                break;
            case R.id.list_msg_btn_refuse:
                ProgressHUD.showProgress(mContext, R.string.loading);
                SWHttpApi.refuseApply(mApiCallback, msg);
                break;
            case R.id.list_msg_iv_record:
                LogUtils.e("isPlay:" + adPlaying);
                if (adPlaying != null) {
                    // Stopping the old animation first leaves the icon still after a pause and
                    // before another row starts.
                    adPlaying.stop();
                }

                if (currentPlayFlag == position) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else if (downloadingItem != msg) {
                        mediaPlayer.start();
                        holder.setImagetSrc(R.id.list_msg_iv_record,
                                R.drawable.record_play);
                        adPlaying = (AnimationDrawable) holder
                                .getImageDrawable(R.id.list_msg_iv_record);
                        adPlaying.start();
                        // The completion listener clears the current row, stops the animation and
                        // sends empty message 0 to the handler given to the constructor.
                        mediaPlayer
                                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        currentPlayFlag = -1;
                                        adPlaying.stop();
                                        mHandler.sendEmptyMessage(0);
                                    }
                                });
                    }
                } else {
                    currentPlayFlag = position;
                    holder.setImagetSrc(R.id.list_msg_iv_record,
                            R.drawable.record_play);
                    adPlaying = (AnimationDrawable) holder
                            .getImageDrawable(R.id.list_msg_iv_record);
                    adPlaying.start();
                    mediaPlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    currentPlayFlag = -1;
                                    adPlaying.stop();
                                    mHandler.sendEmptyMessage(0);
                                }
                            });
                    // A false result covers an empty URL and a load error, and playRecord has
                    // already reset the icon in both.
                    if (!playRecord(msg, holder)) {
                        ToastUtil.show(mContext, mContext.getString(R.string.message_download_failed));
                    }
                }
                break;
        }
    }

    class ApiCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean suc, String msg, ApiEnum api,
                ReturnBean<?> result, Object extra) {
            LogUtils.e("suc:" + suc + ",result:" + result);
            switch (api) {
                case PASS_APPLY:
                case AGREE_REFUSE:
                    // On success the new state, 1 for PASS_APPLY and -1 for AGREE_REFUSE, is saved
                    // to the database and the item; the list and dialog are only updated for items
                    // of the current holder.
                    PushMessageData data = (PushMessageData) extra;
                    if (suc) {
                        DBAdapter.updatePushDataState(mContext,
                                data.getMessageId(),
                                api == ApiEnum.PASS_APPLY ? 1 : -1);
                        data.setState(api == ApiEnum.PASS_APPLY ? 1
                                : -1);
                    }
                    if (data.getHolderId() == mHolder.getHolderId()) {
                        if (suc) {
                            MessageRecyclerAdapter.this.notifyDataSetChanged();
                            ProgressHUD.dismissProgress(mContext, true,
                                    R.string.message_operation_success);
                        } else {
                            ProgressHUD.dismissProgress(mContext, false,
                                    R.string.message_operation_failed);
                        }
                    }
                    break;
                case DEL_SYSMSG:
                case DEL_PUSH_MESSAGE:
                case DELETE_USER_MESSAGE:
                    // A successful delete removes the stored row, and for the current holder also
                    // the list item; a failure shows the server message when a result came back,
                    // else a default text.
                    data = (PushMessageData) extra;
                    if (suc) {
                        DBAdapter.deletePushData(mContext,
                                data.getMessageId());
                        if (data.getHolderId() == mHolder.getHolderId()) {
                            removeData(data);
                            MessageRecyclerAdapter.this.notifyDataSetChanged();
                            ProgressHUD.dismissProgress(mContext);
                        }
                    } else {
                        if (data.getHolderId() == mHolder.getHolderId()) {
                            if (result != null) {
                                ProgressHUD.dismissProgress(mContext, false, result.getMessage()
                                   );
                            } else {
                                ProgressHUD.dismissProgress(mContext, false, R.string.progress_dialog_msg_failed_default
                                   );
                            }
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSuccess(Object result, ApiEnum api, Object extra) {
            // For the latest pending download, the file at localPath is played. Any error is
            // reported by ToastFileEorrer.
            if (((PushMessageData) extra).getHolderId() == mHolder.getHolderId()) {
                if (api == ApiEnum.DOWNLOAD_FILE) {
                    if (extra != downloadingItem) {
                        return;
                    }
                    // Cleared before playing so the row's next click can pause or resume again.
                    downloadingItem = null;
                    try {
                        // playRecord reset the player before starting the download, which lets
                        // setDataSource run here.
                        mediaPlayer.setDataSource(localPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastFileEorrer();
                    }
                } else {
                    super.onSuccess(result, api, extra);
                }
            }
        }
    }

    /**
     * Plays the file in the Voice folder under CommonUtils.getDir, named after the text after the
     * last slash of the URL, so a URL ending in /b.amr gives Voice/b.amr. An existing file plays
     * at once; otherwise a download starts and onSuccess plays it. Returns false with the idle
     * icon when the URL is empty or a step throws.
     */
    private boolean playRecord(final PushMessageData item, ViewHolder holder) {
        try {
            // Clearing the pending item first makes a download still running for an earlier click
            // be ignored when it finishes.
            downloadingItem = null;
            String strUrl = item.getFullTapUrl();
            if (StringUtil.isEmpty(strUrl)) {
                adPlaying.stop();
                holder.setImagetSrc(R.id.list_msg_iv_record,
                        R.drawable.record_play_normal);
                return false;
            }
            String fileName = strUrl.substring(strUrl.lastIndexOf("/") + 1,
                    strUrl.length());
            localPath = CommonUtils.getDir(mContext) + "Voice/" + fileName;

            // Reset before setDataSource, which the player only accepts in its idle state; this
            // also ends any record playing.
            mediaPlayer.reset();
            File localFlie = new File(localPath);
            if (localFlie.exists()) {
                mediaPlayer.setDataSource(localPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                downloadingItem = item;
                FileApi.downloadFile(mApiCallback, strUrl, localPath, item);
            }
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            holder.setImagetSrc(R.id.list_msg_iv_record,
                    R.drawable.record_play_normal);
            return false;
        }
    }

    /**
     * Reports a playback error and stops the row animation.
     */
    private void ToastFileEorrer() {
        ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
        Log.e("ToastFileEorrer", "628 ");
        adPlaying.stop();
    }

    /**
     * Stops only a record that is playing; currentPlayFlag is left set until resetCurrentPlayFlag
     * clears it.
     */
    public void stopPlay() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void resetCurrentPlayFlag() {
        currentPlayFlag = -1;
    }

    /**
     * Confirms deletion of the long-pressed row; the context must be an Activity for the cast.
     * Push messages, latest messages (sent with the user id and holder id) and other items each
     * use their own delete call, and ApiCallback removes the item when the call succeeds.
     */
    private void showDeleteDialog(final int position) {
        View view = ((Activity) mContext).getLayoutInflater().inflate(
                R.layout.dialog_message_delete, null);
        Button newAddButton = (Button) view.findViewById(R.id.btn_cancel);
        Button delButton = (Button) view.findViewById(R.id.btn_ok);
        final LocationFrequenyDialog dialog = new LocationFrequenyDialog(
                mContext, R.style.dw_dialog, view);
        final PushMessageData data = getItemData(position);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        newAddButton.setOnClickListener(clickListener);
        
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ProgressHUD.showProgress(mContext, R.string.zzsc);
                if (data.isPushMsg()) {
                    SWHttpApi.delPushMessage(mApiCallback, data);
                } else if (data.isLatestMessage()) {
                    long holderMemberId = user.getId();
                    long holderId = mHolder.getHolderId();
                    SWHttpApi.deleteLatestMessage(mApiCallback, data,
                            holderMemberId, holderId);
                } else {
                    SWHttpApi.delSystemMsgList(mApiCallback, data);
                }
            }
        });
        dialog.show();
    }
}
