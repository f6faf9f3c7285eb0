/*
 * Lists a device's short messages with pull-to-refresh, load-more and delete. The holder id comes
 * from the launching intent, or from a later onNewIntent. Requests go through SWHttpApi with the
 * inner ApiCallback, which appends returned messages to msgList and tracks the newest and oldest
 * message ids as paging cursors. After each result it sorts and redraws the list. Refresh passes
 * mFirstMessageId with isNew true, and load-more passes mLastMessageId with isNew false. Deleting
 * is offered only for admin holders, asks for confirmation, and removes the stored row once the
 * server confirms.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SMSBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.refreshlistview.ListViewAdapter;
import com.brasavel.widget.refreshlistview.RefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * kid sms list
 *
 */
public class KidShortMessageActivity extends BaseActivity implements
        RefreshLayout.RefreshListener, RefreshLayout.LoadListener, ListViewAdapter.DeleteListener {

    /**
     * Same value as the literal 57 passed to getSMSMessageList. It is also used when clearing the
     * unread flag.
     */
    public static final int MSGTYPE = 57;

    @ViewInject(R.id.lv_contact)
    ListView lvContact;
    @ViewInject(R.id.refresh_layout)
    RefreshLayout mRefreshLayout;
    private ListViewAdapter mAdapter;

    private HolderBean mHolderBean;
    /**
     * A value of -1 means no message has arrived yet, and requests send 0 in that case. This id
     * rises to the largest first-item id seen.
     */
    private long mFirstMessageId = -1;
    /**
     * A value of -1 means no message has arrived yet. This id falls to the smallest last-item id
     * seen.
     */
    private long mLastMessageId = -1;

    private ApiCallback mCallback;
    private User mUser;
    private long mHolderId;

    private static String TAG = KidShortMessageActivity.class.getName();

    public boolean isFromPush = false;

    private List<SMSBean> msgList = new ArrayList<SMSBean>();
    /**
     * The row chosen for deletion, kept until the delete result arrives. It is -1 until a row is
     * chosen.
     */
    private int deletePostion = -1;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set on any new intent, whatever holder it carries.
        isFromPush = true;
        long holdId = intent.getLongExtra("holderId", 0);
        // Adopts the new holder only when the id is positive and differs from the current one.
        if (holdId != mHolderId && holdId > 0) {
            mHolderId = holdId;
            mHolderBean = DBAdapter.getHolderById(this, mHolderId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_sms, R.string.sms_inbox);
        ViewUtils.inject(this);
        initData();
    }

    private void initData() {
        mUser = App.getUser(this);
        mHolderId = getIntent().getLongExtra("holderId", 0);
        // With a positive id, the holder is loaded and its unread flag cleared. An id of zero or
        // below finishes the screen.
        if (mHolderId > 0) {
            mHolderBean = DBAdapter.getHolderById(this, mHolderId);
            NotificationCenter.setShortMessageUnRedFlag(this, MSGTYPE, false, mHolderId);
        } else {
            finish();
        }
        mAdapter = new ListViewAdapter(this, msgList);
        mAdapter.setDeleteListener(this);
        lvContact.setAdapter(mAdapter);
        mRefreshLayout.setRefreshListener(this);
        mRefreshLayout.setLoadListener(this);
        mCallback = new ApiCallback();
        if (mUser != null && mHolderId != 0) {
            String mobile = mUser.getMobile();
            // The first load sends 0 as the message id, because mFirstMessageId is still -1 at
            // this point.
            requestDataFromServer(mobile, mHolderId,
                    mFirstMessageId < 0 ? 0 : mFirstMessageId, true);
        }
    }

    @Override
    public void onRefreshListener() {
        if (mUser != null && mHolderId != 0) {
            String mobile = mUser.getMobile();
            requestDataFromServer(mobile, mHolderId,
                    mFirstMessageId < 0 ? 0 : mFirstMessageId, true);
        }

    }

    @Override
    public void onLoadListener() {
        if (mUser != null && mHolderId != 0) {
            String mobile = mUser.getMobile();
            requestDataFromServer(mobile, mHolderId, mLastMessageId < 0 ? 0 : mLastMessageId,
                    false);
        }

    }

    @Override
    public void deleteListener(int position) {
        // Only admin holders can delete. For other holders a delete tap does nothing.
        if (mHolderBean.isAdmin()) {
            deletePostion = position;
            showDeleteDialog(msgList.get(position).getMessageId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unread flag is cleared again on every resume, which covers arrivals through
        // onNewIntent.
        NotificationCenter.setShortMessageUnRedFlag(this, MSGTYPE, false, mHolderId);
    }

    /**
     * request data from server
     *
     * @param mobile
     * @param holderId
     * @param messageId
     * @param isNew
     */
    private void requestDataFromServer(String mobile, long holderId, long messageId, boolean isNew) {
        // Asks for pages of 20 messages of type 57.
        SWHttpApi.getSMSMessageList(mCallback, holderId, isNew, messageId, 20, mobile,57);
    }

    /**
     * Show dialog to make sure delete
     *
     * @param msgId
     */
    private void showDeleteDialog(final long msgId) {
        CustomAlertDialog dialog = new CustomAlertDialog(this) {
            public void onRightBtnClick() {
                // The right button confirms, and the delete result is handled in ApiCallback.
                SWHttpApi.deleteSMSMessage(mCallback, mHolderId, msgId);
            }
        };
        dialog.setCusTitle(R.string.sos_number_delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.ok);
        dialog.show();
    }

    /**
     * deal with sms http result
     */
    class ApiCallback extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean success, String errMsg, ApiEnum apiKey, ReturnBean<?> response,
                                Object mToken) {
            // mToken carries the holder id of the request. It stays 0 when absent, so the cursor
            // checks below then match no loaded holder.
            long holderId = 0;
            if (mToken != null) {
                holderId = (Long) mToken;
            }
            if (success) {
                switch (apiKey) {
                    case GET_PUSH_SMS_NEW:
                        List<SMSBean> msgs = (List<SMSBean>) response.getObject();
                        if (msgs != null && !msgs.isEmpty()) {
                            // Messages are appended whatever holder they belong to. Only the
                            // cursor updates check that the token's holder is the one shown.
                            msgList.addAll(msgs);
                            if (mHolderBean != null && mHolderBean.getHolderId() == holderId) {
                                // For example, with mFirstMessageId 100 and a first message id of
                                // 120, the cursor becomes 120.
                                if (msgs.get(0).getMessageId() > mFirstMessageId) {
                                    mFirstMessageId = msgs.get(0).getMessageId();
                                }
                            }
                            // For example, a last id of 80 with mLastMessageId -1 sets it to 80. A
                            // later page ending at 60 then sets it to 60.
                            if (mHolderBean != null && mHolderBean.getHolderId() == holderId
                                    && (msgs.get(msgs.size() - 1).getMessageId() < mLastMessageId || mLastMessageId < 0)) {
                                mLastMessageId = msgs.get(msgs.size() - 1).getMessageId();
                            }
                        }
                        break;
                    case DELETE_SMS_MESSAGE:
                        // Removes the row by its stored position, so msgList must keep the same
                        // order from the dialog until this reply.
                        msgList.remove(deletePostion);
                        ToastUtil.show(KidShortMessageActivity.this, getResources().getString(R.string.sucess));
                        break;
                }
            } else {
                if (response != null) {
                    // Code 40102 is reported as an invalid token, and the user is sent back to
                    // login.
                    if ("40102".equals(response.getCode())) {
                        ToastUtil.show(KidShortMessageActivity.this,
                                getResources().getString(R.string.invalid_token));
                        App.exitToLogin(KidShortMessageActivity.this);
                    } else {
                        ToastUtil.show(KidShortMessageActivity.this, response.getMessage());
                    }
                } else {
                    ToastUtil.show(KidShortMessageActivity.this, R.string.timeout);
                }
            }
            // Sorts by SMSBean's natural ordering and redraws after every result, failures
            // included, as long as a holder is loaded.
            if (mHolderBean != null) {
                Collections.sort(msgList);
                mAdapter.notifyDataSetChanged();
            } else {
                return;
            }
        }
    }
}
