/*
 * Shows the short messages of one holder, chosen by the "holderId" intent extra, in a
 * pull-to-refresh list that pages through the server with two message-id cursors. A refresh asks
 * from the newest known id and a load asks from the oldest. Both go through one ApiCallback, which
 * appends results, moves the cursors, sorts msgList and posts to mHandler so the list updates and
 * the refresh or load indicator stops. Admins can long-press a row to delete it after a confirm
 * dialog, and deletePostion carries that row from the long-press to the delete result. A new
 * intent for another holder clears the list and cursors and starts a fresh refresh.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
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
import com.brasavel.capsule.ui.msg.ArrowLoadViewCreator;
import com.brasavel.capsule.ui.msg.ArrowRefreshViewCreator;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.SMSRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortMessageActivity extends BaseActivity implements SMSRecyclerViewAdapter.OnItemLongClickListener {
	public final static int MSGTYPE = 0x0039;
	private static String TAG = ShortMessageActivity.class.getName();

	// 此变量标识是否是从推送打开该界面
	public boolean isFromPush = false;
	@ViewInject(R.id.blank_refresh_progressbar)
	private ProgressBar mProgBar;
	@ViewInject(R.id.blank_tip)
	private TextView mMsgTip;
	@ViewInject(R.id.no_message_image)
	private ImageView mNoMsgImage;

	@ViewInject(R.id.noDataLayout)
	private LinearLayout noDataLayout;

	@ViewInject(R.id.refresh_load_recyclerView)
	private LoadRecyclerView mRecyclerView;

	private ArrowRefreshViewCreator mRefreshCreator;
	private ArrowLoadViewCreator mLoadCreator;
	private SMSRecyclerViewAdapter mSmsAdapter;
	private ApiCallback mCallback;
	
	private User mUser;
	private long mHolderId;
	/**
	 * Highest message id received for the current holder, or -1 before any; it is sent as 0 while
	 * unset.
	 */
	private long mFirstMessageId = -1;
	/**
	 * Lowest message id received for the current holder, or -1 before any, with the same 0
	 * substitution when requesting.
	 */
	private long mLastMessageId = -1;

	private List<SMSBean> msgList = new ArrayList<SMSBean>();

	private HolderBean mHolderBean;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		isFromPush = true;

		long newId = intent.getLongExtra("holderId", 0);
		// Only a different positive holder id resets state; a repeat, or a missing extra read as
		// 0, keeps the current list.
		if (newId != mHolderId && newId > 0) {
			mHolderId = newId;
			mHolderBean = DBAdapter.getHolderById(this, mHolderId);
			msgList.clear();
			// Both cursors go back to -1 so the refresh below asks from 0 instead of continuing
			// from the old holder's ids.
			mFirstMessageId = -1;
			mLastMessageId = -1;
			mSmsAdapter.notifyDataSetChanged();
			mRefreshCreator.onRefreshing();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_sms, R.string.sms_inbox);
		ViewUtils.inject(this);

		initData();
	}

	private void initData() {
		mUser = App.getUser(this);

		mHolderId = getIntent().getLongExtra("holderId", 0);
		// A missing extra reads as 0; finish() does not return, so the setup below still runs in
		// that case.
		if (mHolderId > 0) {
			mHolderBean = DBAdapter.getHolderById(this, mHolderId);
			NotificationCenter.setShortMessageUnRedFlag(this, MSGTYPE, false, mHolderId);
		} else {
			this.finish();
		}
		mCallback = new ApiCallback();
		mRefreshCreator = new ArrowRefreshViewCreator();
		// Each listener gives up while the other action is in progress, so these listeners never
		// start a refresh and a load together.
		mRefreshCreator.setRefreshListener(() -> {
			if (mRecyclerView.isLoading()) {
				return;
			}
			if (mUser != null && mHolderId != 0) {
				// Passes flag true with the newest id for a refresh; the load listener below
				// passes false with the oldest id.
				requestDataFromServer(mUser.getMobile(), mHolderId,
					mFirstMessageId < 0 ? 0 : mFirstMessageId, true);
			}
		});

		mLoadCreator = new ArrowLoadViewCreator();
		mLoadCreator.setLoadListener(() -> {
			if (mRecyclerView.isRefreshing()) {
				return;
			}
			if (mUser != null && mHolderId != 0) {
				requestDataFromServer(mUser.getMobile(), mHolderId,
					mLastMessageId < 0 ? 0 : mLastMessageId, false);
			}
		});

		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
		mSmsAdapter = new SMSRecyclerViewAdapter(this, msgList);
		mRecyclerView.addLoadViewCreator(mLoadCreator);
		mRecyclerView.addRefreshViewCreator(mRefreshCreator);
		mSmsAdapter.setOnItemLongClickListener(this);
		mRecyclerView.setAdapter(mSmsAdapter);
		// 添加启动刷新
		mRefreshCreator.onRefreshing();
	}

	@Override
	public void onItemLongClick(View view, int position) {
		if (mHolderBean.isAdmin()) {
			// The position is shifted down by one before indexing msgList, so position 3 refers to
			// msgList.get(2); non-admins get no dialog.
			deletePostion = position - 1; 
			showDeleteDialog(msgList.get(deletePostion).getMessageId(), deletePostion);
		}		
	}
	
	
	/**
	 * Created during activity construction, so its callback runs on the thread that built the
	 * activity; it notifies the adapter and ends whichever of refresh and load is active, handing
	 * both the message object.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				mSmsAdapter.notifyDataSetChanged();
				if(mRecyclerView.isRefreshing()) {
					mRecyclerView.stopRefresh(msg.obj);
				}
				if(mRecyclerView.isLoading()) {
					mRecyclerView.stopLoad(msg.obj);
				}
			}
			return true;
		}
	});

	private void sendMessageToHandler(Object obj) {
		Message msg = mHandler.obtainMessage(0);
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	
	/**
	 * Row chosen by the last admin long-press; a successful DELETE_SMS_MESSAGE result removes this
	 * index from msgList.
	 */
	private int  deletePostion = -1;
	


	private void showDeleteDialog(final long msgId, final int postion) {
		final CustomAlertDialog dialog = new CustomAlertDialog(ShortMessageActivity.this) {
			@Override
			public void onRightBtnClick() {
				// The delete request is sent only when the right (ok) button is pressed; its
				// result arrives in mCallback.
				SWHttpApi.deleteSMSMessage(mCallback, mHolderId, msgId);
			}
		};
        dialog.setCusTitle(R.string.sos_number_delete)
			.setLeftBtnText(R.string.cancel)
			.setRightBtnText(R.string.ok);
        dialog.show();

	}

	private void requestDataFromServer(String mobile, long holderId, long id, boolean flag) {
		// Always passes 20 and MSGTYPE along with the cursor id and the direction flag.
		SWHttpApi.getSMSMessageList(mCallback, holderId, flag, id, 20, mobile, MSGTYPE);
	}

	class ApiCallback extends BaseApi.SampleCallback {
		@SuppressWarnings("unchecked")
        @Override
		public void onApiResult(boolean success, String message, ApiEnum ae,ReturnBean<?> bean, Object obj) {
			// The request tag is read as the holder id the request was made for, or 0 when absent.
			long cmHolderId = 0;
			if (obj != null) {
				cmHolderId = (Long) obj;
			}
			
			if (success) {				
				switch (ae) {
				case GET_PUSH_SMS_NEW:
					List<SMSBean> list = (List<SMSBean>) bean.getObject();
					if (list != null && !list.isEmpty()) {		
						msgList.addAll(list);
						// Cursors move only when the reply belongs to the holder now shown; e.g. a
						// first page with ids 50 down to 31 moves mFirstMessageId from -1 to 50
						// and mLastMessageId from -1 to 31.
						if(mHolderBean != null 
							&& mHolderBean.getHolderId() == cmHolderId
							&& list.get(0).getMessageId() > mFirstMessageId) {
							mFirstMessageId = list.get(0).getMessageId();
						}
						if(mHolderBean != null 
							&& mHolderBean.getHolderId() == cmHolderId
							&& (list.get(list.size() - 1).getMessageId() < mLastMessageId || mLastMessageId < 0)) {
							mLastMessageId = list.get(list.size() - 1).getMessageId();
						}
					}
					break;
				case DELETE_SMS_MESSAGE:
					// Removes by index first, then posts so the adapter is notified.
					msgList.remove(deletePostion);
					sendMessageToHandler(true);
					ToastUtil.show(ShortMessageActivity.this, getResources().getString(R.string.sucess));

					break;

				default:
					break;
				}
			} else {
				// Token code 40102 shows the invalid-token message and sends the user to login;
				// any other error shows the server message, and a missing bean is treated as a
				// timeout.
				if (bean != null) {
					// 提示错误信息
					if("40102".equals(bean.getCode())){
						ToastUtil.show(ShortMessageActivity.this, getResources().getString(R.string.invalid_token));
						App.exitToLogin(ShortMessageActivity.this);
					}else{
						ToastUtil.show(ShortMessageActivity.this, bean.getMessage());
					}
				} else {
					ToastUtil.show(ShortMessageActivity.this, R.string.timeout);
				}
			}
			
			// Without a holder bean the list is neither sorted nor notified, so this reply does
			// not stop the refresh or load indicator.
			if(mHolderBean == null) {
				return;
			}
			// Sorting after every reply keeps msgList in SMSBean's natural order, whichever
			// direction the page came from.
			Collections.sort(msgList);
			sendMessageToHandler(true);
		}
	}
}
