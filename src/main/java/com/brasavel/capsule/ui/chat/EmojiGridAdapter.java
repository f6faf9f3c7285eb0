/*
 * Backs the chat emoji panel: a RecyclerView grid of emoji image cells, then one delete cell and
 * one send cell, plus a keyboard send handler for the input box. Tapping an emoji appends its
 * three-digit code and a comma to the shared EditText, covered by a scaled ImageSpan so the
 * picture shows. The delete cell removes the last such span or one character, and the send cell
 * sends the text. Every click goes through the single mOnItemClickListener, which picks its action
 * from getItemViewType, and every send goes through sendMsg to the AmrManager singleton.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.Locale;

public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.ViewHolder> implements TextView.OnEditorActionListener {

    /**
     * View types: emoji image cells, the delete cell at index emoji_len, and the send button at
     * emoji_len + 1.
     */
    private static final int TYPE_IV = 0;
    private static final int TYPE_DEL = 1;
    private static final int TYPE_BT = 2;
    private LayoutInflater mInflater;
    private Context context;
    private EditText inputText;
    private User currentUser;
    private HolderBean currentHolder;
    /**
     * Number of emoji cells, read once in the constructor from ChatDatabase.emoji_list; positions
     * 0 to emoji_len - 1 are emoji.
     */
    private int emoji_len;
    /**
     * Whether App.isAndroidDevice accepts the partner's device type; passed along with every
     * message sent.
     */
    boolean androidDeviceFlag;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public EmojiGridAdapter(Context context, User user, HolderBean holderBean, EditText inputText) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = user;
        this.currentHolder = holderBean;
        this.inputText = inputText;
        this.androidDeviceFlag = App.isAndroidDevice(currentHolder.getDevicetype());
        emoji_len = ChatDatabase.emoji_list.length;
    }

    @Override
    public int getItemCount() {
        // Two extra cells follow the emojis, e.g. 30 emojis give 32 items, with delete at 30 and
        // send at 31.
        return emoji_len + 2;
    }

    /**
     * The code is '1' plus the 1-based index padded to two digits, so position 0 gives 101 and
     * position 14 gives 115; positions outside the emoji range give an empty string.
     */
    public String getItem(int position) {
        if (position >= 0 && position < emoji_len)
            return String.format(Locale.getDefault(), "1%02d", position + 1);
        else
            return "";
    }

    @Override
    public int getItemViewType(int position) {
        if (position < emoji_len) {
            return TYPE_IV;
        } else if (position == emoji_len) {
            return TYPE_DEL;
        } else {
            return TYPE_BT;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_IV) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(view, TYPE_IV);
        } else if (viewType == TYPE_DEL) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(view, TYPE_IV);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_bt_send_emoji, null);
            return new ViewHolder(view, TYPE_BT);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Emoji and delete cells get a 40dp square; the send cell keeps its layout's size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 40), CommonUtils.dip2px(context, 40));

        if (getItemViewType(position) == TYPE_IV) {
            ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(params);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivExpre.setImageResource((int) getItemId(position));
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else if (getItemViewType(position) == TYPE_DEL) {
            ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(params);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivExpre.setImageResource(R.drawable.btn_chat_delete);
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else {
            // Here holder.itemView is the btSend view found by the ViewHolder, not the inflated
            // root.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Emoji positions map to their drawable resource id; the delete and send positions return
        // the position itself.
        if (position < emoji_len) {
            return ChatDatabase.emoji_list[position];
        }
        return position;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            String content = inputText.getText().toString();
            if (!StringUtil.isEmpty(content)) {
                if (EmojiFilter.containsEmoji(content)) {
                    ToastUtil.show(context, R.string.chatContainsEmoji);
                } else {
                    inputText.setText("");
                    sendMsg(content, 0);
                }
            }
        }
        // Returns true for every action, so the keyboard's default handling never runs.
        return true;
    }


    /**
     * Its itemView field hides the inherited one and holds the inner child found by id: ivExpre
     * for image cells, btSend otherwise.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        public ViewHolder(View itemView, int itemViewType) {
            super(itemView);
            if (itemViewType == TYPE_IV)
                this.itemView = itemView.findViewById(R.id.ivExpre);
            else
                this.itemView = itemView.findViewById(R.id.btSend);
        }
    }


    private OnItemClickLitener mOnItemClickListener = new OnItemClickLitener() {
        @Override
        public void onItemClick(View view, int position) {
            if (getItemViewType(position) == TYPE_DEL) {
                // Removes the last ImageSpan that getSpans returns for the whole text, and that
                // span covers the full code including its comma. With no spans it deletes the one
                // character before the cursor, and it does nothing when the cursor is at the
                // start.
                ImageSpan[] imageSpans = inputText.getEditableText().getSpans(0, inputText.getEditableText().length(), ImageSpan.class);
                if (null != imageSpans && imageSpans.length > 0) {
                    int start; //表情所在位置开始
                    int end;   //表情所在位置结束
                    start = inputText.getEditableText().getSpanStart(imageSpans[imageSpans.length - 1]);
                    end = inputText.getEditableText().getSpanEnd(imageSpans[imageSpans.length - 1]);
                    inputText.getText().delete(start, end);
                } else {
                    int index = inputText.getSelectionStart();
                    if (index > 0)
                        inputText.getText().delete(index - 1, index);
                }

            } else if (getItemViewType(position) == TYPE_IV) {
                // If isWherecomEmoji rejects the blank-stripped text, the box is cleared before
                // the emoji is added, so emoji codes are not mixed into other text.
                String originStr = StringUtil.replaceBlank(inputText.getText().toString());
                if (!EmojiFilter.isWherecomEmoji(originStr)) {
                    inputText.setText("");
                }
                // The bitmap is scaled to a 25dp square to fit the input line; if decoding fails,
                // nothing is appended.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ChatDatabase.emoji_list[position]);
                if (bitmap != null) {
                    int rawHeight = bitmap.getHeight();
                    int rawWidth = bitmap.getWidth();
                    int newHeight = CommonUtils.dip2px(context, 25.0F);
                    int newWidth = CommonUtils.dip2px(context, 25.0F);
                    float heightScale = ((float) newHeight) / rawHeight;
                    float widthScale = ((float) newWidth) / rawWidth;
                    Matrix matrix = new Matrix();
                    matrix.postScale(heightScale, widthScale);
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeight, matrix, true);
                    ImageSpan imageSpan = new ImageSpan(context, newBitmap);
                    // For example, position 2 gives 103 plus a comma. The span covers all four
                    // characters, so code and comma are drawn as one image and deleted together.
                    String emoji = getItem(position) + ",";
                    SpannableString spannableString = new SpannableString(emoji);
                    spannableString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputText.append(spannableString);
                }
            } else if (getItemViewType(position) == TYPE_BT) {
                // When isWherecomEmoji accepts the blank-stripped text, the part before the last
                // comma goes out as message type 7, so "101,102," becomes "101,102". Other
                // non-empty text goes out as type 0, and the box is cleared either way.
                String originStr = inputText.getText().toString();
                String tempStr = StringUtil.replaceBlank(inputText.getText().toString());
                if (!StringUtil.isEmpty(originStr)) {
                    if (EmojiFilter.isWherecomEmoji(tempStr)) {
                        String content = originStr.substring(0, originStr.lastIndexOf(","));
                        sendMsg(content, 7);
                    } else {
                        sendMsg(originStr, 0);
                    }
                }
                inputText.setText("");
            }
        }
    };

    /**
     * Stamps the current time and the user and holder ids, then hands the message to AmrManager
     * with the device flag.
     */
    private void sendMsg(String content, int msgType) {
        long sendTime = System.currentTimeMillis();
        ChatMsgBean msgBean = new ChatMsgBean();
        msgBean.setMsgTime(sendTime);
        msgBean.setMsg(content);
        msgBean.setMsgType(msgType);
        msgBean.setFrom(String.valueOf(currentUser.getId()));
        msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager.getManager().sendMessage(context, msgBean, androidDeviceFlag);
    }
}
