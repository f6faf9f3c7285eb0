/*
 * Renders one holder's chat history as left and right bubbles in a recycler list, and handles taps
 * and long presses on them. The constructor's layout lambda picks a row layout from direction and
 * message type, and convert() then binds the row: click handlers, type-specific content, a time
 * header, the avatar and the send or download indicators. initData() must run before any tap,
 * because the click, resend and delete paths read the user and holder ids and the holder info it
 * stores. One lazily created audio player is shared by every voice row. Address lookups run
 * through GeocoderTask on a background thread and report back on the thread that created the task.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.LatLng;
import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.hawk.Hawk;
import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.LogUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter over ChatMsgBean rows; the base library calls convert() for each bound row and supplies
 * the items list and getItemData().
 */
public class ChatAdapter extends CommonRecyclerAdapter<ChatMsgBean> {

    /**
     * Key under which the width factor is cached in Hawk, so it is computed once per install
     * instead of once per adapter.
     */
    private static final String WIGHT_FACTOR = "wight_factor";
    private int mMinViewWight;// 语音消息窗口最小长度
    /**
     * Upper bound for a voice bubble's width; both bounds are reassigned in dp-based pixels each
     * time reseetVoiceLayoutWidth runs.
     */
    private int mMaxViewWight;

    /**
     * These four fields are set only by initData; until then the ids are null and the holder info
     * is null.
     */
    private String mUserId;
    private String mFriendId;
    private String mMobile;
    private HolderBean mHolderInfo;
    /**
     * Created on the first voice tap and reused so that only one voice message plays at a time;
     * release() clears it.
     */
    private PlayAudioTask playAudioTask;
    private Context mContext;

    public ChatAdapter(final Context context, List<ChatMsgBean> items){
        // Direction 0 is an incoming (left) message and 1 an outgoing (right) one. Types 2, 5 and
        // 7 get the expression layout, and voice types get the voice layout. Outgoing type 3 and
        // outgoing type 6 fall through to the normal layout.
        super(context, (item, position) -> {
            if (item.getDirection() == 0){
                if (item.getMsgType() == 7 || item.getMsgType() == 5
                        || item.getMsgType() == 2){
                    return R.layout.listitem_chat_left_exper;
                }else if (item.getMsgType() == 6){
                    return R.layout.listitem_chat_left_photo;
                }else if (item.getMsgType() == 1 || item.getMsgType() == 3){
                    return R.layout.listitem_chat_left_voice;
                }else{
                    return R.layout.listitem_chat_left_normal;
                }
            }else if (item.getDirection() == 1){
                if (item.getMsgType() == 1){
                    return R.layout.listitem_chat_right_voice;
                }else if (item.getMsgType() == 7 || item.getMsgType() == 5
                        || item.getMsgType() == 2){
                    return R.layout.listitem_chat_right_exper;
                }else{
                    return R.layout.listitem_chat_right_normal;
                }
            }
            // Any direction other than 0 or 1 yields layout id 0.
            return 0;
        }, items);
        mContext = context;
        // The constructor's min and max widths are factor × 20 and factor × 55; with a factor of
        // 12 they are 240 and 660 px.
        int factor = getWightFactor();
        mMinViewWight = 20 * factor;
        mMaxViewWight = 55 * factor;
    }

    /**
     * 初始化聊天数据
     *
     * @param user   当前用户信息
     * @param holder 对应守护人
     */
    public void initData(User user, HolderBean holder) {
        // Ids are kept as strings because every AmrManager call and the map intent take them in
        // that form.
        this.mUserId = String.valueOf(user.getId());
        this.mFriendId = String.valueOf(holder.getHolderId());
        this.mMobile = user.getMobile();
        this.mHolderInfo = holder;

        // Starts loading the stored conversation for this holder; the boolean is the negation of
        // App.hasMsg for the holder's device type.
        AmrManager.getManager().getChatMsgList(mContext, mFriendId, !App.hasMsg(holder.getDevicetype()));
    }

    /**
     * Returns the cached factor; 0 means nothing is cached yet, so a computed factor of 0 is also
     * never kept and is recomputed on every call.
     */
    private int getWightFactor() {
        int factor = Hawk.get(WIGHT_FACTOR, 0);
        if (factor == 0) {
            factor = calculateWightFactor();
            Hawk.put(WIGHT_FACTOR, factor);
        }
        return factor;
    }

    /**
     * Splits the screen width, less 35 dp and 70 dp of margins, into 60 steps using integer
     * division. On a 1080 px screen at density 3: 1080 − 105 − 210 = 765, and 765 / 60 = 12.
     */
    private int calculateWightFactor() {
        int screenWidth = ScreenUtils.getScreenWidth(mContext);
        int leftMargin = ScreenUtils.dpToPxInt(mContext, 35);
        int rightMargin = ScreenUtils.dpToPxInt(mContext, 70);
        return (screenWidth - leftMargin - rightMargin) / 60;
    }

    /**
     * Replaces the backing list with the caller's list object, then redraws every row.
     */
    public void notifyDataSetChanged(List<ChatMsgBean> ms) {
        this.items = ms;
        this.notifyDataSetChanged();
    }

    /**
     * Binds one row: listeners first, then content and indicators, then the time header. Each step
     * sets or resets state explicitly because the holder may still show a previous message.
     */
    @Override
    public void convert(final ViewHolder holder, final ChatMsgBean bean, final int position, int itemType) {
        // One listener serves the fail icon, the progress indicator and the bubble;
        // handlerItemOnClick tells them apart by view id.
        holder.setOnClickListener(new int[]{R.id.item_chat_fail, R.id.item_chat_progress, R.id.msgContent}, v -> {
            handlerItemOnClick(v, bean, position, holder);
        });
        holder.setOnLongClickListener(R.id.msgContent, v -> {
            showDeleteDialog(bean);
            return true;
        });
        // Minute gap to the previous row, using integer division: a gap of 119 999 ms gives 1 (no
        // header), while 120 000 ms gives 2 (header). A negative gap from out-of-order times also
        // hides it.
        handlerItemViewByType(bean, holder);
        boolean bShowTime = false;
        if (position >= 1) {
            int lastPos = position - 1;
            if (lastPos < items.size()) {
                ChatMsgBean prev = getItemData(lastPos);
                long prevMsgTime = prev.getMsgTime();
                long curSendTime = bean.getMsgTime();
                long space = (curSendTime - prevMsgTime) / 1000 / 60;
                bShowTime = (space >= 2);
            }
        }
        // A bean id of 1 forces the header regardless of the gap.
        if (bean.getId() == 1 || bShowTime) {// 第一条消息或与上一条间隔两分钟以上时显示时间
            holder.setViewVisibility(R.id.item_chat_tv_time, View.VISIBLE);
            holder.setText(R.id.item_chat_tv_time, CommonUtils.formatDate(mContext, bean.getMsgTime()));
        } else {
            holder.setViewVisibility(R.id.item_chat_tv_time, View.GONE);
        }
    }

    /**
     * Dispatches a tap by view id. The state numbers written here are the ones
     * handlerItemViewByType maps to the progress and fail indicators.
     */
    private void handlerItemOnClick(View v, ChatMsgBean bean, int position, ViewHolder holder) {
        switch (v.getId()) {
            // An incoming message is downloaded again and an outgoing one is sent again, each
            // after the user confirms.
            case R.id.item_chat_fail:// 重发 或 重新下载
                if (bean.getDirection() == 0) {
                    redo(v, R.string.dialog_download_title, R.string.dialog_download_message, bean, holder);
                } else {
                    redo(v, R.string.dialog_send_title, R.string.dialog_send_message, bean, holder);
                }
                break;
            case R.id.item_chat_progress:
                // Tapping the progress indicator moves incoming state 0 to 1, updated by message
                // id, and outgoing state 4 to 6, updated by row id. In both cases the redrawn row
                // swaps the progress indicator for the fail icon.
                if (bean.getState() == 0) {
                    AmrManager.getManager().updateMessageStateByMsgId(mContext, mUserId, mFriendId, bean.getMessageId(), 1);
                    bean.setState(1);
                    notifyItemChanged(position);
                } else if (bean.getState() == 4) {
                    AmrManager.getManager().updateMessageStateById(mContext, mUserId, mFriendId, bean.getId(), 6);
                    bean.setState(6);
                    notifyItemChanged(position);
                }
                break;
            case R.id.msgContent:// 消息内容 4-sos 8-出界报警 10-关机
                switch (bean.getMsgType()) {
                    case 6:// 预览图片消息
                        // Opens the image from its local path in a full-screen dialog.
                        new ViewLagerImage(mContext, R.style.Dialog_Fullscreen, bean.getPath()).show();
                        break;
                    case 1:// 播放语音消息
                    case 3:
                        // Voice bubbles in state 0 or 4 behave like the progress indicator above;
                        // any other state plays or stops the audio.
                        if (bean.getState() == 0) {
                            AmrManager.getManager().updateMessageStateByMsgId(mContext, mUserId, mFriendId, bean.getMessageId(), 1);
                            bean.setState(1);
                            notifyItemChanged(position);
                        } else if (bean.getState() == 4) {
                            AmrManager.getManager().updateMessageStateById(mContext, mUserId, mFriendId, bean.getId(), 6);
                            bean.setState(6);
                            notifyItemChanged(position);
                        } else {
                            // 播放语音
                            playVoice(holder, bean);
                        }
                        break;
                    // 查看消息最新地址
                    case 10:
					// Location messages open the map screen. The holder id is parsed from
					// mFriendId, so initData must have run, and message types 4, 10 and 8 are
					// passed on as types 14, 26 and 12.
					case 8:
					case 4:
						PushMessageData data = new PushMessageData();
						data.setHolderId(Long.parseLong(mFriendId));
						data.setLatitude(bean.getDetail().getLatitude() + "");
						data.setLongitude(bean.getDetail().getLongitude() + "");
						if(bean.getMsgType() == 4){
						    data.setType(14);
						}else if(bean.getMsgType() == 10){
						    data.setType(26);
						}else{
						    data.setType(12);
						}
						// With a stored address the map opens at once; otherwise the address is
						// looked up first. When the coordinates are out of range, nothing happens.
						if(bean.getDetail().getAddress()!=null){
							data.setAddress(bean.getDetail().getAddress());
							Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
							intent.putExtra("messagedata", data);
							mContext.startActivity(intent);
						}else{
						    // If the lookup yields an empty address, a toast is shown instead of
						    // opening the map.
						    if(isAvalidLatLng(bean.getDetail().getLatitude(), bean.getDetail().getLongitude())) {
                                new GeocoderTask(new LatLng(bean.getDetail().getLatitude(), bean.getDetail().getLongitude()), result -> {
                                    String address = (String) result;
                                    if (!StringUtil.isEmpty(address)) {
                                        data.setAddress(address);
                                        Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
                                        intent.putExtra("messagedata", data);
                                        mContext.startActivity(intent);
                                    } else {
                                        ToastUtil.show(mContext, R.string.adress_loading);
                                    }
                                }).execute();
                            }
						}
						break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the row for its message type, then sets the avatar and the send or download indicators
     * for its direction. Types with no case keep whatever content the layout or a previous bind
     * left in the bubble.
     */
    @SuppressWarnings("deprecation")
    private void handlerItemViewByType(ChatMsgBean bean, ViewHolder holder) {
        // 左侧语音消息先隐藏未读标记
        if (bean.getDirection() == 0 && (bean.getMsgType() == 1 || bean.getMsgType() == 3)) {
            // Resets the unread dot left over from a recycled row; the voice case below shows it
            // again only for state 3.
            holder.setViewVisibility(R.id.ivUnreadFlag, View.GONE);
        }
        // The text view remembers which message it is bound to, so a late address lookup can
        // tell whether the holder still shows that message.
        View msgTextView = holder.getView(R.id.tv_chat_message_text);
        if (msgTextView != null) {
            msgTextView.setTag(bean);
        }
        // Type 20 prefers "title\ncontent", then content alone, and falls back to the raw message
        // text.
        switch(bean.getMsgType()){
            case 20:
                holder.setTextColor(R.id.tv_chat_message_text, mContext.getResources().getColor(R.color.black));
                holder.setBackgroundResource(R.id.msgContent, R.drawable.bg_item_chat_in);
                holder.setPadding(R.id.msgContent, 0, 0, 0, 0);
                String msg = bean.getMsg();
                String title = bean.getDetail().getTitle();
                String content = bean.getDetail().getContent();
                if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(content)) {
                    holder.setText(R.id.tv_chat_message_text, title+"\n"+content);
                } else if (!StringUtil.isEmpty(content)) {
                    holder.setText(R.id.tv_chat_message_text, content);
                } else {
                    holder.setText(R.id.tv_chat_message_text, msg);
                }

                break;
            case 0:
            case 11:
            case 12:
            case 13:
                // Plain text types get the outgoing or incoming bubble and black text; the padding
                // is zeroed for every bind.
                holder.setBackgroundResource(R.id.msgContent, bean.getDirection() == 1 ?
                        R.drawable.kids_bg_item_chat_out : R.drawable.bg_item_chat_in);
                holder.setPadding(R.id.msgContent, 0, 0, 0, 0);
                holder.setText(R.id.tv_chat_message_text, bean.getMsg());
                holder.setTextColor(R.id.tv_chat_message_text, mContext.getResources().getColor(R.color.black));
                break;
            case 5:
            case 7:
                // Types 5 and 7 carry comma-separated three-digit codes that are turned into
                // inline images.
                holder.setText(R.id.item_chat_img_expre, spannableExpressionString(bean.getMsgType(), bean.getMsg()), TextView.BufferType.SPANNABLE);
                break;
            case 2:
                // Type 2 stores a 1-based sticker number as its text: "1" selects index 0 of
                // sticker_1_list, so the text must parse as an integer within that list's range.
                holder.setText(R.id.item_chat_img_expre, spannableExpressionString(bean.getMsg(),
                        mContext.getResources().getDrawable(ChatDatabase.sticker_1_list[Integer.parseInt(bean.getMsg()) - 1])),
                        TextView.BufferType.SPANNABLE);
                break;
            case 6:
                holder.setBackgroundResource(R.id.msgContent, R.color.transparent);
                // Images load from the bean's path as a bitmap, with a placeholder shown when
                // loading fails; the bubble background is made transparent.
                holder.setImageByUrl(R.id.item_chat_pic, new ViewHolder.HolderImageLoader(bean.getPath()) {
                    @Override
                    public void displayImage(Context context, ImageView imageView, String url) {
                        GlideUtil.loadImageAsBitmap(mContext, url, imageView, R.drawable.icon_image_load_failed, new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }
                        });
                    }
                });
                break;
            case 10:
            case 8:
            case 4:
                // Location alerts use a red bubble with white text, prefixed by the type's icon
                // through spannableString.
                holder.setBackgroundResource(R.id.msgContent, R.drawable.bg_item_chat_in_red);
                holder.setTextColor(R.id.tv_chat_message_text, mContext.getResources().getColor(R.color.white));
                // A stored address is shown directly; otherwise one is looked up when the
                // coordinates are within range, and the text stays untouched until the lookup
                // returns.
                if (bean.getDetail().getAddress() != null){
                    holder.setText(R.id.tv_chat_message_text, spannableString(bean.getMsgType(), bean.getDetail().getAddress()), TextView.BufferType.SPANNABLE);
                }else{
                    if (isAvalidLatLng(bean.getDetail().getLatitude(), bean.getDetail().getLongitude())){
                        // The lookup finishes after this bind has returned. If the holder has
                        // since been recycled for another row, the result is dropped.
                        new GeocoderTask(new LatLng(bean.getDetail().getLatitude(), bean.getDetail().getLongitude()), result -> {
                            // The tag set before the switch still points to this bean only if the
                            // holder has not been rebound since the lookup started.
                            if (msgTextView == null || msgTextView.getTag() != bean) {
                                return;
                            }
                            String address = (String)result;
                            // An empty result writes the loading string to the tv_content view
                            // rather than to the message text.
                            if (!StringUtil.isEmpty(address)) {
                                holder.setText(R.id.tv_chat_message_text, spannableString(bean.getMsgType(), address), TextView.BufferType.SPANNABLE);
                            } else {
                                holder.setText(R.id.tv_content, R.string.adress_loading);
                            }
                        }).execute();
                    }
                }
                break;
            case 1:
            case 3:
                // The duration label and voice icon are shown first, then the label is hidden
                // again unless the state is 2, 3 or 5.
                holder.setViewVisibility(R.id.item_chat_tv_amr_length, View.VISIBLE);
                holder.setViewVisibility(R.id.item_chat_img_voice, View.VISIBLE);
                holder.setBackgroundResource(R.id.msgContent, bean.getDirection() == 1 ? R.drawable.kids_bg_item_chat_out : R.drawable.bg_item_chat_in);
                // Sizes the bubble from the clip length before setting the label.
                reseetVoiceLayoutWidth(R.id.msgContent, bean.getLength(), holder);
                holder.setText(R.id.item_chat_tv_amr_length, convertAmrLength(bean.getLength()));
                holder.setViewVisibility(R.id.item_chat_tv_amr_length, (bean.getState() == 3
                        || bean.getState() == 2 || bean.getState() == 5 ? View.VISIBLE : View.GONE));
                if (bean.getDirection() == 0) {
                    holder.setViewVisibility(R.id.ivUnreadFlag, (bean.getState() == 3 ? View.VISIBLE : View.GONE));
                }
                break;
        }

            // Both indicators start hidden, so any state not listed below shows neither.
            holder.setViewVisibility(R.id.item_chat_fail, View.GONE);
            holder.setViewVisibility(R.id.item_chat_progress, View.GONE);
            // Outgoing rows show the current user's avatar, falling back to avatar_1_def once
            // holder info is set and avatar_2_def before. Incoming rows show the holder's avatar
            // with a boy or girl default.
            int defHeader = R.drawable.avatar_2_def;
            if (bean.getDirection() == 1) {
                defHeader = (mHolderInfo == null ? defHeader : R.drawable.avatar_1_def);
                final int finalDefHeader = defHeader;
                holder.setImageByUrl(R.id.item_chat_img_head, new ViewHolder.HolderImageLoader(App.getUser(mContext).getAvatar()) {
                    @Override
                    public void displayImage(Context context, ImageView imageView, String url) {
                        LogUtils.e("App.getUser(mContext).getAvatar()" + App.getUser(mContext).getAvatar());
                        GlideUtil.showImage(mContext, url, imageView, finalDefHeader);
                    }
                });
                // Outgoing: 4 shows progress, 6 shows the fail icon, and 5 shows neither.
                switch (bean.getState()) {
                    case 4:
                        holder.setViewVisibility(R.id.item_chat_fail, View.GONE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.VISIBLE);
                        break;
                    case 5:
                        holder.setViewVisibility(R.id.item_chat_fail, View.GONE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.GONE);
                        break;
                    case 6:
                        holder.setViewVisibility(R.id.item_chat_fail, View.VISIBLE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.GONE);
                        break;
                    default:
                        break;
                }
            } else {
                if (mHolderInfo != null) {
                    defHeader = (mHolderInfo.isBoy() ? R.drawable.avatar_1_holder_boy
                            : R.drawable.avatar_1_holder_girl);
                }
                final int finalDefHeader1 = defHeader;
                // Without holder info the loader gets an empty URL, which leaves the default
                // avatar to GlideUtil.
                String headUrl = mHolderInfo != null ? mHolderInfo.getFullAvatar() : "";
                holder.setImageByUrl(R.id.item_chat_img_head, new ViewHolder.HolderImageLoader(headUrl) {
                    @Override
                    public void displayImage(Context context, ImageView imageView, String url) {
                        GlideUtil.showImage(mContext, url, imageView, finalDefHeader1);
                    }
                });
                // Incoming: 0 shows progress, 1 shows the fail icon, and 2 or 3 show neither.
                switch (bean.getState()) {
                    case 0:
                        holder.setViewVisibility(R.id.item_chat_fail, View.GONE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.VISIBLE);
                        break;
                    case 1:
                        holder.setViewVisibility(R.id.item_chat_fail, View.VISIBLE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.GONE);
                        break;
                    case 2:
                    case 3:
                        holder.setViewVisibility(R.id.item_chat_fail, View.GONE);
                        holder.setViewVisibility(R.id.item_chat_progress, View.GONE);
                        break;
                    default:
                        break;
                }
            }
    }

    /**
     * Formats seconds as a duration label: 75 becomes "1′15″", while 60 stays "60″" because only
     * lengths above 60 are split into minutes and seconds.
     */
    private String convertAmrLength(int length) {
        if (length > 60) {
            return String.format("%s′%s″", length / 60, length % 60);
        } else {
            return String.format("%s″", length);
        }
    }

    /**
     * Width in dp is 10 × (length − 3) + 60, clamped to 60–180 dp, and the height is fixed at 50
     * dp. For example, 3 s gives 60 dp, 8 s gives 110 dp, 20 s gives 230 dp clamped to 180, and 1
     * s gives 40 dp raised to 60.
     */
    private void reseetVoiceLayoutWidth(int resId, int length, ViewHolder holder) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.getLayoutParams(resId);
        int viewWight = CommonUtils.dip2px(mContext, 10 * (length - 3) + 60);
        // These assignments replace the pixel bounds computed in the constructor with dp-based
        // ones on every voice bind.
        mMinViewWight = CommonUtils.dip2px(mContext, 60);
        mMaxViewWight = CommonUtils.dip2px(mContext, 180);
        if (viewWight < mMinViewWight){
            layoutParams.width = mMinViewWight;
        }else if (viewWight > mMaxViewWight){
            layoutParams.width = mMaxViewWight;
        }else{
            layoutParams.width = viewWight;
        }
        layoutParams.height = CommonUtils.dip2px(mContext, 50);
        // The holder's layout params are cast to RelativeLayout params, so the bubble's parent
        // must be a RelativeLayout in every voice layout.
        holder.setLayoutParams(resId, layoutParams);
    }

    /**
     * 展示消息图标，包括：sos、关机、安全区外
     */
    @SuppressWarnings("deprecation")
    private CharSequence spannableString(int type, String massage) {
        // Only types 10, 4 and 8 get an icon; any other type returns the text unchanged.
        int icon = 0;
        switch (type) {
            case 10:
                icon = R.drawable.chat_power_off;
                break;
            case 4:
                icon = R.drawable.chat_sos;
                break;
            case 8:
                icon = R.drawable.chat_out_safe_zone;
                break;
        }
        if (icon == 0) return massage;
        // A leading space is added so that the image span can cover exactly one character without
        // hiding any of the address text.
        massage = " " + massage;
        SpannableString ss = new SpannableString(massage);
        Drawable d = mContext.getResources().getDrawable(icon);
        // The icon is drawn as a 30 dp square.
        d.setBounds(0, 0, CommonUtils.dip2px(mContext, 30), CommonUtils.dip2px(mContext, 30));
        VerticalImageSpan span = new VerticalImageSpan(d);
        ss.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 展示贴图表情
     *
     * @param dm       表情代码
     * @param drawable 表情图片
     */
    private CharSequence spannableExpressionString(String dm, Drawable drawable) {
        // Covers the whole code string with one image at the drawable's own size, so the text
        // itself is never visible.
        SpannableString ss = new SpannableString(dm);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        VerticalImageSpan span = new VerticalImageSpan(drawable);
        ss.setSpan(span, 0, dm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 展示表情消息的图片
     *
     * @param type 消息类型，7 使用 emoji 表情，其余使用贴图
     * @param dm   表情代码
     */
    @SuppressWarnings("deprecation")
    private CharSequence spannableExpressionString(int type, String dm) {
        // A trailing comma is appended so that the last code also matches the "three digits plus
        // comma" pattern: "201,202" becomes "201,202,".
        if (!dm.endsWith(",")) dm += ",";
        SpannableString ss = new SpannableString(dm);
        Pattern pt = Pattern.compile("[0-9]{3},");
        Matcher mc = pt.matcher(dm);
        while (mc.find()) {
            String tmp = mc.group().replace(",", "");
            int resId = -1;
            // Type 7 maps code 101 onward into emoji_list and other types map 201 onward into
            // sticker_2_list. In "201,202," of type 5, the spans cover "201," and "202," with
            // sticker indices 0 and 1.
            if (type == 7) {
                int index = Integer.valueOf(tmp) - 101;
                if (index > -1 && index < ChatDatabase.emoji_list.length)
                    resId = ChatDatabase.emoji_list[index];
            } else {
                int index = Integer.valueOf(tmp) - 201;
                if (index > -1 && index < ChatDatabase.sticker_2_list.length)
                    resId = ChatDatabase.sticker_2_list[index];
            }
            // A code outside its list's range is left as plain text.
            if (resId < 0) continue;
            Drawable drawable = mContext.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            VerticalImageSpan span = new VerticalImageSpan(drawable);
            ss.setSpan(span, mc.start(), mc.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * 播放语音信息
     *
     * @param data   数据模型
     */
    private void playVoice(ViewHolder viewHolder, final ChatMsgBean data) {
        // A missing holder, a missing bean or an empty path only logs an error.
        if (viewHolder == null || data == null || StringUtil.isEmpty(data.getPath())) {
            LogUtil.e("无效参数，播放失败");
            return;
        }

        if (playAudioTask == null) {
            playAudioTask = new PlayAudioTask(mContext);
        }
        // If anything is playing it is stopped first. When the tapped path is the one that was
        // playing, the method returns there, so a second tap on the same message acts as a stop.
        if (playAudioTask.isPlaying()) {
            stopPlayVoice();
            if (data.getPath().equals(playAudioTask.getDataSource())) return;
        }

        playAudioTask.start(data.getPath(), new PlayAudioTask.AudioPlayCallback() {

            @Override
            public void onStart() {
                LogUtil.d("消息>>>" + data.getPath());
                // The first playback of an unread incoming clip marks it state 2 in storage and on
                // the bean, hides the dot and broadcasts a tab update. Later plays find the dot
                // hidden and skip all of this.
                View tipsView = viewHolder.getView(R.id.ivUnreadFlag);
                if (tipsView != null && tipsView.getVisibility() == View.VISIBLE) {
                    AmrManager.getManager().updateMessageStateByMsgId(mContext, mUserId, mFriendId, data.getMessageId(), 2);
                    data.setState(2);
                    // 更新 ListView 某个 Item 由未播放到播放视图变化
                    viewHolder.setViewVisibility(R.id.ivUnreadFlag, View.GONE);
                    mContext.sendBroadcast(new Intent("action_tab_new")
                            .addCategory("com.wherecom.elarisafefamily"));
                }
            }

            @Override
            public void onPlaying(float v) {
                Drawable drawable = viewHolder.getImageDrawable(R.id.item_chat_img_voice);
                // Animates the voice icon by alternating drawable levels 1 and 2 on each progress
                // callback.
                int level = drawable.getLevel() + 1;
                if (level > 2) {// [1-2]
                    level = 1;
                }
                viewHolder.setImageLevel(R.id.item_chat_img_voice, level);
            }

            @Override
            public void onCompletion() {
                LogUtil.d("播放完成>>>" + data.getPath());
                // Completion and stop both reset the icon to level 1, its idle frame.
                viewHolder.setImageLevel(R.id.item_chat_img_voice, 1);
            }

            @Override
            public void onStop() {
                LogUtil.d("停止播放>>>" + data.getPath());
                viewHolder.setImageLevel(R.id.item_chat_img_voice, 1);
            }

            @Override
            public void onError(String s) {
                LogUtil.e("播放语音失败>>>" + s);
            }
        });
    }

    /**
     * Stops whatever the shared player is playing; callers can invoke this when the chat screen
     * pauses.
     */
    public void stopPlayVoice(){
        if (playAudioTask != null){
            playAudioTask.stop();
        }
    }

    /**
     * Stops and frees the player. A later voice tap creates a new one, so the adapter stays usable
     * after this.
     */
    public void release(){
        stopPlayVoice();
        if (playAudioTask != null){
            playAudioTask.release();
            playAudioTask = null;
        }
    }

    // 重新下载 或 重新发送 气泡 消息
    private void redo(final View v, int titleId, int buttonId, final ChatMsgBean data, final ViewHolder holder) {
        // The confirm button restarts the transfer. mHolderInfo must be set, because its device
        // type is read even for downloads.
        CustomAlertDialog cd = new CustomAlertDialog(mContext) {
            @Override
            public void onRightBtnClick() {
                boolean sendAndroidMsg = App.isAndroidDevice(mHolderInfo.getDevicetype());
                if (data.getDirection() == 0) {
                    // Any existing download task for the URL is removed before a new download
                    // starts for the same message.
                    AmrManager.getManager().removeDownloadTask(data.getUrl());
                    AmrManager.getManager().download(ChatAdapter.this.mContext, data);
                } else {
                    AmrManager.getManager().sendMessage(ChatAdapter.this.mContext, data, sendAndroidMsg);
                }
                // Only the views are switched here, showing progress and hiding the tapped fail
                // icon; the bean's state is not changed at this point.
                holder.setViewVisibility(R.id.item_chat_progress, View.VISIBLE);
                v.setVisibility(View.GONE);
            }
        };

        cd.setCusTitle(titleId).setLeftBtnText(R.string.cancel)
                .setRightBtnText(buttonId);
        cd.show();
    }

    // 删除消息
    private void showDeleteDialog(final ChatMsgBean data) {
        // Messages are deleted by their timestamp. The local file and the list row are removed
        // only when the stored record was deleted.
        CustomAlertDialog cd = new CustomAlertDialog(mContext) {
            @Override
            public void onRightBtnClick() {
                long msgTime = data.getMsgTime();
                if (AmrManager.getManager().deleteMessage(ChatAdapter.this.mContext, mUserId, mFriendId, msgTime)) {
                    ChatAdapter.this.deleteFile(data.getPath());
                    removeData(data);
                    notifyDataSetChanged();
                    Toast.makeText(ChatAdapter.this.mContext, R.string.sccg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        int deleteBtnStrId = R.string.sos_number_delete;
        cd.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(deleteBtnStrId);
        cd.show();
    }

    /**
     * Returns false for an empty path or a missing file, and otherwise returns the result of
     * File.delete.
     */
    private boolean deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Bounds are exclusive, so exactly ±90 or ±180 is rejected, while 0,0 counts as valid.
     */
    private boolean isAvalidLatLng(double latitude, double longitude){
        return latitude > -90.0 && latitude < 90.0
                && longitude > -180.0 && longitude < 180.0;
    }

    /**
     * 根据经纬度地址解析
     */
    private class GeocoderTask {

        /**
         * Created on the constructing thread, here the main thread from bind or click, so the
         * callback runs there and may touch views.
         */
        private final Handler handler;
        private final LatLng latLng;

        GeocoderTask(LatLng latLng, ResultCallback resultCallback) {
            // Messages with what 0 are left unhandled; execute only ever sends what 1.
            handler = new Handler(msg -> {
                if (msg.what == 0) {
                    return false;
                }
                if (resultCallback != null) {
                    resultCallback.onResult(msg.obj);
                }
                return true;
            });
            this.latLng = latLng;
        }

        /**
         * Looks up one address on a background thread and joins its address lines with newlines.
         * When the address has no lines, the callback receives an empty string.
         */
        private void execute() {
            AsyncTask.execute(() -> {
                Geocoder geocoder = new Geocoder(mContext);
                StringBuilder result = new StringBuilder();//根据经纬度反向编码之后的地址
                try {
                    List<Address> address = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);//反向编码
                    if (address != null && !address.isEmpty()) {
                        Address a = address.get(0);
                        // getMaxAddressLineIndex is inclusive, so the loop uses <=.
                        for (int i=0; i<=a.getMaxAddressLineIndex(); i++) {
                            if (i==0) {
                                result.append(a.getAddressLine(i));
                            } else {
                                result.append("\n" + a.getAddressLine(i));
                            }
                        }
                        // what 非 0 的消息才会交给回调
                        handler.sendMessage(handler.obtainMessage(1, result.toString()));
                    }
                } catch (Exception e) {
                    // Geocoder failures, such as a missing network or backend, are only logged, so
                    // the callback never runs and the caller shows nothing.
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Receives the lookup result as an Object; both callers cast it to String.
     */
    private interface ResultCallback {
        void onResult(Object cb);
    }
}
