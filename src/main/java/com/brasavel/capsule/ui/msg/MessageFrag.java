package com.brasavel.capsule.ui.msg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.NotifyDetail;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SystemPushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.PushMsgUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageFrag extends BaseFragment implements
		com.brasavel.capsule.ui.MainTabActivity.UpdateAble {

	public static final String INTENT_UPDATE_MESSAGE = "android.brasavel.message.change";
	private static final String TAG = "MessageFrag";
	public static final int SYSTEM_DAY = 7;
	public static final String EXTRA_MESSAGE_DATA = "messagedata";

	private Context mContext;
	private HttpHandler mLoadingPushHandler;
	private HttpHandler mLoadingSysHandler;
	private ApiCallback mCallback;
	private MessageRecyclerAdapter mAdapter;
	private ArrowLoadViewCreator mLoadCreator;
	private ArrowRefreshViewCreator mRefreshCreator;
	private User currentUser;
	private HolderBean currentHolder;

	private long mCurrentMesId = -1;
	private long lastMesId = -1;
	private View mRootView;

	private List<PushMessageData> msgList = new ArrayList<PushMessageData>();

	@ViewInject(R.id.refresh_load_recyclerView)
	private LoadRecyclerView mRecyclerView;
	@ViewInject(R.id.no_message_image)
	private ImageView mNoMsgImage;
	@ViewInject(R.id.blank_tip)
	private TextView mMsgTip;
	@ViewInject(R.id.blank_refresh_progressbar)
	private ProgressBar mProgBar;
	@ViewInject(R.id.noDataLayout)
	private LinearLayout noDataLayout;

	/**
	 * What 0 means: a request round finished. obj is true on success or an error string; null is
	 * ignored.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				// When the fragment is hidden the update is dropped, leaving the list state to the
				// next fetchData.
				if (MessageFrag.this.isVisibleToUser && msg.obj != null) {
					mAdapter.notifyDataSetChanged();
					// Whichever of refresh or load is active is stopped with the same result
					// object.
					if (mRecyclerView.isRefreshing()) {
						mRecyclerView.stopRefresh(msg.obj);
					}
					if (mRecyclerView.isLoading()) {
						mRecyclerView.stopLoad(msg.obj);
					}

					setViewsVisibility();

				}
			}

			return true;
		}
	});
	private Activity parent;

	public static MessageFrag newInstance(HolderBean currentHolder) {
		MessageFrag fragment = new MessageFrag();
		Bundle bundle = new Bundle();
		bundle.putSerializable("current_holder", currentHolder);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onUpdate(HolderBean holder) {
		// A null holder clears the paging ids and list, so the next fetch starts from the local
		// cache.
		if (holder == null) {
			mCurrentMesId = -1;
			lastMesId = -1;
			msgList.clear();
			mAdapter.notifyDataSetChanged();

		} else {
			// Switching to another holder discards the old holder's messages and paging ids so
			// they are not mixed.
			if (currentHolder != null
					&& holder.getHolderId() != currentHolder.getHolderId()) {
				mCurrentMesId = -1;
				lastMesId = -1;
				msgList.clear();
				if (holder != null) {
					mAdapter.setHolder(holder);

				}
				mAdapter.notifyDataSetChanged();

			}
		}

		currentHolder = holder;

		// In-flight requests are cancelled and nulled; ApiCallback treats both handlers being null
		// as "all done".
		if (mLoadingSysHandler != null) {
			mLoadingSysHandler.cancel();
			mLoadingSysHandler = null;
		}
		if (mLoadingPushHandler != null) {
			mLoadingPushHandler.cancel();
			mLoadingPushHandler = null;
		}
		fetchData();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		parent = (Activity) context;

	}

	@Override
	public int getTitleRes() {
		if (currentHolder != null) {
			return -1;

		} else {
			return R.string.Message;
		}
	}

	private MainTabActivity getParentAct() {
		return (MainTabActivity) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		currentUser = App.getUser(mContext);
		mCallback = new ApiCallback();
		// Requires arguments from newInstance; getArguments() is null otherwise.
		currentHolder = (HolderBean) getArguments().getSerializable(
				"current_holder");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.frag_message, container,
				false);

		ViewUtils.inject(this, mRootView);
		initView();
		fetchData();
		return mRootView;
	}

	private void initView() {
		mAdapter = new MessageRecyclerAdapter(mContext,
				R.layout.listitem_message, msgList, mHandler);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.setHolder(currentHolder);

		mLoadCreator = new ArrowLoadViewCreator();
		// Load-more pages older messages from lastMesId; ignored while a refresh is in progress.
		mLoadCreator.setLoadListener(() -> {
			if (mRecyclerView.isRefreshing()) {
				Toast.makeText(getContext(), R.string.refreshing,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// A negative id means nothing paged yet, so 0 is sent.
			requestPushDataFromServer(
					currentUser.getMobile(),
					currentHolder.getHolderId(),
					lastMesId >= 0 ? lastMesId : 0,
					false);
		});
		mRefreshCreator = new ArrowRefreshViewCreator();
		// Refresh fetches messages newer than mCurrentMesId plus the last SYSTEM_DAY days of
		// system messages.
		mRefreshCreator.setRefreshListener(() -> {
			if (mRecyclerView.isLoading()) {
				Toast.makeText(getContext(), R.string.loading,
						Toast.LENGTH_SHORT).show();
				return;
			}
			requestPushDataFromServer(
					currentUser.getMobile(),
					currentHolder.getHolderId(),
					mCurrentMesId >= 0 ? mCurrentMesId : 0,
					true);
			requestSystemMsgList(
					currentUser.getId(),
					currentHolder.getHolderId(),
					SYSTEM_DAY);
		});

		mRecyclerView.addLoadViewCreator(mLoadCreator);
		mRecyclerView.addRefreshViewCreator(mRefreshCreator);
	}

	@Override
	protected void fetchData() {
		// Stops any running refresh or load and drops pending results so a stale round cannot
		// update the new state.
		if (mRecyclerView.isRefreshing()) {
			mRecyclerView.stopRefresh(true);
			mHandler.removeMessages(0);
		}
		if (mRecyclerView.isLoading()) {
			mRecyclerView.stopLoad(true);
			mHandler.removeMessages(0);
		}

		getParentAct().updateToolbar();

		if (currentUser != null && currentHolder != null) {

			// Both ids negative means a fresh start: show cached messages first, then ask for the
			// latest three.
			if (mCurrentMesId < 0 && lastMesId < 0) {
				List<PushMessageData> systemMsgData = getSystemMessage();
				if (systemMsgData != null) {
					msgList.clear();
					msgList.addAll(systemMsgData);
					mAdapter.notifyDataSetChanged();
				} else {
					// No cached data, so the ids stay negative and paging starts from 0.
					lastMesId = mCurrentMesId = -1;
				}

				SWHttpApi.getLatestThreeMessage(
						mCallback,
						currentHolder.getHolderId(),
						currentUser.getId());
			}
			// Triggers the refresh UI, which through the listener starts the server requests.
			mRefreshCreator.onRefreshing();

		}
		cancelNotification();
		// 0 marks "no holder"; resetUnreadFlag returns early on it.
		resetUnreadFlag(currentHolder != null ? currentHolder.getHolderId() : 0);
	}

	@Override
	public void onDestroyView() {

		((ViewGroup) mRootView.getParent()).removeView(mRootView);
		mAdapter.stopPlay();
		mAdapter.resetCurrentPlayFlag();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) mContext
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		manager.cancel(PushMsgUtils.notifyId);
	}

	private void resetUnreadFlag(long holderId) {
		if (holderId == 0) {
			return;
		}

		// tab 1 is the message tab
		if (NotificationCenter.isTabNew(mContext, 1, holderId)) {
			NotificationCenter.setTabNew(mContext, 1, false, holderId);

		}
		if (DBAdapter.countAllPushData(mContext, holderId) > 0) {
			DBAdapter.updatePushDataToRead(mContext, holderId);
		}

	}

	private void requestPushDataFromServer(String phoneNum, long holderId,
			long messageId, boolean direction) {


		mLoadingPushHandler = SWHttpApi.getPushMessageList(
				mCallback, holderId, direction, messageId, 20, phoneNum);
	}

	private void requestSystemMsgList(long userId, long holderId, int day) {

		mLoadingSysHandler = SWHttpApi.getSystemMsgList(
				mCallback, userId, holderId, day);
	}

	class ApiCallback extends BaseApi.SampleCallback {
		private List<NotifyDetail> mNotifyDetailList = new ArrayList<NotifyDetail>();

		@Override
		public void onApiResult(boolean success, String errorMsg,
				ApiEnum action, ReturnBean<?> result, Object extra) {

			// extra carries the holder id the request was made for; results for another holder
			// don't move the paging ids.
			long hid = 0;
			if (extra != null) {
				hid = (long) extra;
			}

			if (success) {
				switch (action) {
				case GET_ALERT_MSG:
					List<PushMessageData> list1 = (List<PushMessageData>) result
							.getObject();

					// Results are saved locally even when empty or from a stale holder.
					DBAdapter.savePushDataList(mContext, list1, hid);
				 
					if (list1 == null || list1.isEmpty()) {

					} else {
						msgList.addAll(list1);
					}
					break;
				case GET_PUSH_MESSAGE_NEW:
					List<PushMessageData> list = (List<PushMessageData>) result
							.getObject();
					DBAdapter.savePushDataList(mContext, list, hid);
					if (list == null || list.isEmpty()) {

					} else {
						msgList.addAll(list);
						// The first item is taken as the newest id; a refresh raises mCurrentMesId
						// only when it is larger.
						if (currentHolder != null
								&& currentHolder.getHolderId() == hid
								&& list.get(0).getMessageId() > mCurrentMesId) {
							mCurrentMesId = list.get(0).getMessageId();
						}
						// The last item is the oldest; lastMesId only moves down, or is set while
						// still negative.
						if (currentHolder != null
								&& currentHolder.getHolderId() == hid
								&& (list.get(list.size() - 1).getMessageId() < lastMesId || lastMesId < 0)) {
							lastMesId = list.get(list.size() - 1).getMessageId();
						}
					}

					break;
				case GET_UNDELETE_MESSAGE:
					List<NotifyDetail> list2 = (List<NotifyDetail>) result
							.getObject();
					if (currentHolder != null
							&& currentHolder.getHolderId() == hid) {
						if (list2 != null && !list2.isEmpty()) {
							List<PushMessageData> listp = new ArrayList<PushMessageData>();
							for (NotifyDetail nd : list2) {
								PushMessageData pmd = new PushMessageData();
								pmd.setDate(CommonUtils.time2Date(
										nd.getNotifyTime(),
										"yyyy-MM-dd HH:mm:ss"));
								pmd.setFullTapUrl(nd.getNotifyUrl());
								pmd.setRemark(nd.getNotifyContent());
								pmd.setMsg(nd.getNotifyTitle());
								pmd.setMessageId(nd.getNotifyId());
								// Type 10000 marks entries built from NotifyDetail, distinct from
								// the command types of cached system messages.
								pmd.setType(10000);
								listp.add(pmd);
							}

							// Inserted at the front; the final sort sets the real order.
							msgList.addAll(0, listp);
							list2.clear();
						}

					}
					break;
				default:

					break;
				}

			} else {
				if (result != null && isAdded()) {
					// A code of 40102 means an invalid token: the user is sent back to login
					// instead of shown the message.
					if ("40102".equals(result.getCode())) {
						ToastUtil.show(getActivity(), getResources().getString(R.string.invalid_token));
						App.exitToLogin(getActivity());
					} else {
						ToastUtil.show(mContext, result.getMessage());
						// A String obj makes the handler stop refresh or load with that error.
						sendMessageToHandler(result.getMessage());
					}
				} else {
					if (isAdded()) {
						ToastUtil.show(mContext, R.string.timeout);
						sendMessageToHandler(getResources().getString(
								R.string.timeout));
					}
				}
			}
			// GET_ALERT_MSG clears the system handler, any other action the push handler; the
			// round ends when both are null.
			if (mContext != null && currentHolder != null) {
				if (action == ApiEnum.GET_ALERT_MSG) {
					mLoadingSysHandler = null;
				} else {
					mLoadingPushHandler = null;
				}
				// Once both requests are done: reset the unread mark, sort the merged list and
				// notify the UI once.
				if (null == mLoadingSysHandler && null == mLoadingPushHandler) {
					// 重置小蓝点
					resetUnreadFlag(hid);

					Collections.sort(msgList);

					sendMessageToHandler(true);
				}
			}

		}
	}

	private List<PushMessageData> getSystemMessage() {
		List<PushMessageData> all = new ArrayList<PushMessageData>();
		if (currentHolder != null) {
			List<PushMessageData> mobileAlerm = DBAdapter
					.getPushMessageDatas_limit(getActivity(),
							currentHolder.getHolderId(), 20);
			if (mobileAlerm.size() > 0) {
				all.addAll(mobileAlerm);
				// Assumes cached rows come newest first: index 0 gives the current id, the last
				// index the oldest.
				mCurrentMesId = all.get(0).getMessageId();
				lastMesId = all.get(all.size() - 1).getMessageId();
			}
		}

		List<SystemPushMessageData> sysAlerm = DBAdapter.getList_limit(
				getActivity(), 20);
		for (int i = 0; i < sysAlerm.size(); i++) {
			SystemPushMessageData sm = sysAlerm.get(i);
			if (!StringUtil.isEmpty(sm.getContent())) {
				PushMessageData pmd = new PushMessageData();
				pmd.setDate(CommonUtils.time2Date(sm.getMessageTime(),
						"yyyy-MM-dd HH:mm:ss"));
				pmd.setFullTapUrl(sm.getMessageUrl());
				pmd.setMsg(sm.getContent());
				pmd.setType(sm.getCmd());
				all.add(pmd);
			}
		}
		if (!all.isEmpty()) {

			// A HashSet removes duplicates by PushMessageData equality but loses order, hence the
			// sort afterwards.
			Set<PushMessageData> set = new HashSet<PushMessageData>(all);
			all.clear();
			all.addAll(set);

			// With 20 or more items, subList(0, 19) keeps 19, e.g. 25 items become 19.
			if (all.size() >= 20) {
				all = all.subList(0, 19);
			}
			Collections.sort(all);
		}
		// Returns null rather than an empty list so the caller can reset the paging ids.
		return all.isEmpty() ? null : all;
	}

	private void sendMessageToHandler(Object o) {
		Message msg = mHandler.obtainMessage(0);
		msg.obj = o;
		mHandler.sendMessage(msg);

	}

	private void setViewsVisibility() {

		if (msgList == null || msgList.isEmpty()) {
			noDataLayout.setVisibility(View.VISIBLE);
			mProgBar.setVisibility(View.INVISIBLE);
			mNoMsgImage.setVisibility(View.INVISIBLE);
			mMsgTip.setText(R.string.message_nodata);
			mRecyclerView.setVisibility(View.INVISIBLE);

		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
			mProgBar.setVisibility(View.INVISIBLE);
			mNoMsgImage.setVisibility(View.INVISIBLE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}

	}

}
