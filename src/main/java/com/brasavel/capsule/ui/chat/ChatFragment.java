/*
 * Shows the chat for the currently selected holder and sends voice, emoji and sticker messages to
 * it. Stored messages are read from a per-user, per-holder database and listed oldest first.
 * Pressing and holding the record button records a voice message. An emoji and sticker pager and a
 * text box share the bottom bar with the soft keyboard. currentHolder is the central state:
 * onHolderChange derives emojiFlag, androidDeviceFlag and a fresh recorder from it, and
 * initViewPager and initToolBar then rebuild the pager and the bar to match. The order matters:
 * onCreate reads the arguments before any view exists, and onCreateView injects the views before
 * initView wires them.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.msg.ArrowRefreshViewCreator;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.LogUtil;
import com.brasavel.utils.NavagationBarUtil;
import com.brasavel.utils.SilentRecord;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment listens to the recorder's state and level callbacks, and it receives the host
 * activity's holder updates. One onClick handles the toolbar buttons and taps on the message list.
 */
public class ChatFragment extends BaseFragment implements MainTabActivity.UpdateAble, SilentRecord.RecordListener, View.OnClickListener {

	private static final String TAG = ChatFragment.class.getSimpleName();
	private SoftInputStateReceiver softInputResultReceiver;
	/**
	 * This is how many of the newest rows each requery reads. Every pull-to-refresh adds perSize
	 * to it, so two pulls give 10 + 10 + 10 = 30 rows. onHolderChange sets it back to 10.
	 */
	public int loadSize = 10;
	public int perSize = 10;

	@ViewInject(R.id.refresh_view)
	private LoadRecyclerView mRefreshRecyclerView;
	@ViewInject(R.id.frag_chat_layout_record)
	private View mRecordRootView;
	@ViewInject(R.id.AudioRecord_AudioLevel)
	private ImageView mLevelImg;
	@ViewInject(R.id.AudioRecord_Text)
	private TextView mRecordTv;
	@ViewInject(R.id.AudioRecord_Cancel)
	private View mCancelImg;
	@ViewInject(R.id.AudioRecord_Text_Bg)
	private View mTextBg;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;
	@ViewInject(R.id.ivVoice)
	private ImageView ivVoice;
	@ViewInject(R.id.etContent)
	private EditText etContent;
	@ViewInject(R.id.ivText)
	private ImageView ivText;
	@ViewInject(R.id.ivRecord)
	private ImageView ivRecord;
	@ViewInject(R.id.ivEmoji)
	private ImageView ivEmoji;

	// emoji
	@ViewInject(R.id.emojiFrame)
	private LinearLayout emojiFrame;
	@ViewInject(R.id.point_container)
	private LinearLayout pointContainer;
	@ViewInject(R.id.emojiViewPager)
	private ViewPager emojiViewPager;

	/**
	 * These are the pages of the emoji pager, rebuilt by getGridViewList. MyPagerAdapter takes its
	 * page count and its views from this list.
	 */
	private List<View> mGridViewList;

	private Activity parent;
	private View mRootView;
	private ChatAdapter mAdapter;
	private SilentRecord mRecorder;

	private HolderBean currentHolder;
	private User currentUser;
	/**
	 * This is set once in onCreate from currentUser. The user argument must therefore be non-null,
	 * or getId throws there.
	 */
	private String currentUserId;

	/**
	 * This is false when the holder's device type is K2C or K10, and also when there is no holder.
	 * It decides whether the emoji button shows on the non-Android bar and which record background
	 * is used.
	 */
	private boolean emojiFlag = true;
	/**
	 * This selects the Android layout: three pager pages instead of two, text and voice toggling,
	 * a 60 second recording limit instead of 15 seconds, and the integrality flag when sending.
	 */
	private boolean androidDeviceFlag = false;

	/**
	 * The holder and the user travel as Serializable arguments. onCreate reads them back under the
	 * same keys, so the keys must match.
	 */
	public static ChatFragment newInstance(HolderBean currentHolder, User currentUser) {
		ChatFragment fragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("current_holder", currentHolder);
		bundle.putSerializable("current_user", currentUser);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only the plain Activity is kept here. getParentAct casts it to MainTabActivity on every
		// use, so any other host activity fails with ClassCastException.
		parent = (Activity) context;
	}

	private MainTabActivity getParentAct() {
		return (MainTabActivity) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		currentHolder = (HolderBean) bundle.getSerializable("current_holder");
		currentUser = (User) bundle.getSerializable("current_user");
		currentUserId = String.valueOf(currentUser.getId());

		// This runs before the view exists, so it only sets flags and the recorder. The views are
		// configured later, in initView.
		onHolderChange();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.frag_chat, container, false);

		ViewUtils.inject(this, mRootView);
		// onDestroyView releases the recorder and sets it to null. A view recreated on the same
		// fragment instance therefore builds a new recorder here.
		if (mRecorder == null) {
			onHolderChange();
		}
		initView();
		getParentAct().updateToolbar();
		return mRootView;
	}

	@Override
	public void onUpdate(HolderBean holderBean) {
		if (mRefreshRecyclerView.isRefreshing()) {
			mRefreshRecyclerView.stopRefresh(true);
		}
		if (mRefreshRecyclerView.isLoading()) {
			mRefreshRecyclerView.stopLoad(true);
		}
		if (mAdapter != null) {
			mAdapter.release();
		}

		this.currentHolder = holderBean;
		onHolderChange();
		initViewPager();

		if (isViewInitiated && isVisibleToUser) {
			fetchData();
		}
	}

	/**
	 * The recording file path comes from the user id and the holder id. Resetting loadSize means
	 * each conversation starts again at the newest 10 messages.
	 */
	private void onHolderChange() {
		if (currentHolder != null) {
			emojiFlag = !DeviceType.DEVICE_TYPE_K2C.equals(currentHolder.getDevicetype()) && !DeviceType.DEVICE_TYPE_K10.equals(currentHolder.getDevicetype());
			androidDeviceFlag = App.isAndroidDevice(currentHolder.getDevicetype());
			if (androidDeviceFlag) {
				mRecorder = new SilentRecord(ChatDbFactory.generateFilePath(currentUserId, String.valueOf(currentHolder.getHolderId())), 60 * 1000, this);
			} else {
				mRecorder = new SilentRecord(ChatDbFactory.generateFilePath(currentUserId, String.valueOf(currentHolder.getHolderId())), 15 * 1000, this);
			}
		} else {
			emojiFlag = false;
			androidDeviceFlag = false;
			mRecorder = null;
		}

		loadSize = 10;
	}

	@Override
	public int getTitleRes() {
		// With no holder the fragment supplies its own title. Otherwise it returns -1.
		return currentHolder == null ? R.string.voice_chat : -1;
	}

	private void initView() {

		// chat list
		mAdapter = new ChatAdapter(getParentAct(), null);
		// With a cache size of zero, no off-screen item views are kept in the recycler's view
		// cache.
		mRefreshRecyclerView.setItemViewCacheSize(0);
		mRefreshRecyclerView.setLayoutManager(new LinearLayoutManager(getParentAct(), LinearLayoutManager.VERTICAL, false));
		mRefreshRecyclerView.setAdapter(mAdapter);
		ArrowRefreshViewCreator arrowRefreshViewCreator = new ArrowRefreshViewCreator();
		arrowRefreshViewCreator.setRefreshListener(
				() -> {
					if (mRefreshRecyclerView.isLoading()) {
						mRefreshRecyclerView.stopRefresh(false);
						return;
					}

					loadSize += perSize;
					notifyDataSetChanged(false);
				});
		mRefreshRecyclerView.addRefreshViewCreator(arrowRefreshViewCreator);
		mRefreshRecyclerView.setOnClickListener(this);

		// Both callbacks requery with scroll-to-bottom, so the list picks up message changes
		// reported by AmrManager and stays at the newest entry.
		AmrManager.getManager().setOnLoadMessageListener(new OnLoadMessageListener() {
			@Override
			public void onLoading() {
				if (null != mAdapter) {
					notifyDataSetChanged(true);
				}
			}

			@Override
			public void onFinish() {
				if (null != mAdapter) {
					notifyDataSetChanged(true);
				}
			}
		});

		// record voice button
		ivRecord.setOnTouchListener(new View.OnTouchListener() {
			int startX = 0;
			int startY = 0;
			boolean cancel = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false when there is no recorder (no holder) lets the touch pass
				// through. Every other path returns true, so this view keeps getting MOVE and UP
				// events.
				if (mRecorder == null) return false;

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// Playback is stopped first so the recorder does not compete with a voice
						// message that is playing.
						stopPlay();
						mRecorder.startRecord();
						startX = (int) event.getRawX();
						startY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						if (cancel) {
							mRecorder.cancelRecord();
						} else {
							stopRecord();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						int offx = (int) event.getRawX();
						int offy = (int) event.getRawY();
						// Raw coordinates are used so the measure does not depend on the view's
						// position. A press at y=800 that moves to y=750 gives -50, which is below
						// -40, so the cancel look is shown and releasing will discard the
						// recording.
						if ((offy - startY < -40) && (mRecorder.getState() == SilentRecord.RecorderState.STATE_RECORDING)) {
							mLevelImg.setVisibility(View.INVISIBLE);
							mCancelImg.setVisibility(View.VISIBLE);
							mRecordTv.setText(R.string.release_figure_to_canel_send);
							mRecordTv.setTextColor(getResources().getColor(R.color.white));
							mTextBg.setVisibility(View.VISIBLE);
							cancel = true;
						} else {
							if (mRecorder.getState() == SilentRecord.RecorderState.STATE_RECORDING) {
								// Moving back within 40 px restores the normal recording look by
								// reusing the STATE_RECORDING branch of onRecordStateChanged.
								onRecordStateChanged(SilentRecord.RecorderState.STATE_RECORDING, SilentRecord.RecorderState.STATE_RECORDING);
							}
							cancel = false;
						}
						break;
				}
				return true;
			}
		});

		// edittext
		Boolean showSoftInputOnFocus;
		// Turning this off stops focus from raising the keyboard, which is then shown only through
		// toggleSoftInput. Below API 21, both setter names are tried by reflection, and a missing
		// method is silently skipped.
		if (Build.VERSION.SDK_INT >= 21) {
			etContent.setShowSoftInputOnFocus(false);
		} else {
			try {
				final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
				method.setAccessible(true);
				showSoftInputOnFocus = false;
				method.invoke(etContent, showSoftInputOnFocus);
			} catch (Exception e) {
			}
			try {
				final Method method = EditText.class.getMethod("setSoftInputShownOnFocus", new Class[]{boolean.class});
				method.setAccessible(true);
				showSoftInputOnFocus = false;
				method.invoke(etContent, showSoftInputOnFocus);
			} catch (Exception e) {
			}
		}

		// The receiver watches etContent's layout. This listener is never removed: a result of 2,
		// which equals InputMethodManager.RESULT_SHOWN, hides the tab bar, and any other result
		// shows it.
		softInputResultReceiver = new SoftInputStateReceiver(etContent, new Handler());
		softInputResultReceiver.addSoftKeyboardStateListener(result -> {
			if (result == 2) {
				getParentAct().setTabVisibility(View.GONE);
				LogUtil.d("软键盘弹出，隐藏标签栏");
			} else {
				getParentAct().setTabVisibility(View.VISIBLE);
				LogUtil.d("软键盘收起，显示标签栏");
			}
		});

		initViewPager();
	}

	/**
	 * The emoji frame is hidden, and the dot count (3 or 2) follows androidDeviceFlag. This
	 * matches the page count from getGridViewList, because both come from the same holder's device
	 * type. The pager adapter is created before the page list is rebuilt, but it only reads the
	 * list when asked for pages.
	 */
	private void initViewPager() {
		emojiFrame.setVisibility(View.GONE);
		MyPagerAdapter myPagerAdapter;
		if (androidDeviceFlag) {
			myPagerAdapter = new MyPagerAdapter(3);
		} else {
			myPagerAdapter = new MyPagerAdapter(2);
		}
		getGridViewList();
		emojiViewPager.setAdapter(myPagerAdapter);
		emojiViewPager.setOnPageChangeListener(myPagerAdapter);

		initToolBar();
	}

	/**
	 * With no holder, the previous list is left as it was. Otherwise the list is cleared and
	 * refilled. Android holders get an emoji grid plus two sticker grids, and the others get the
	 * two sticker grids only.
	 */
	private void getGridViewList() {
		if (currentHolder == null)
			return;

		if (mGridViewList == null) {
			mGridViewList = new ArrayList<>();
		}
		mGridViewList.clear();
		if (App.isAndroidDevice(currentHolder.getDevicetype())) {
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getParentAct(), 7);
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// This is a 7-column grid. Positions 0 to 6 fill row one and 7 to 13 fill row
					// two. Positions 14 to 18 take five cells and position 19 takes two, so 19
					// ends row three exactly.
					if (position == 19) {
						return 2;
					}
					return 1;
				}
			});
			RecyclerView emojiRecyclerView = new RecyclerView(getParentAct());
			emojiRecyclerView.setLayoutManager(gridLayoutManager);
			EmojiGridAdapter emojiGridAdapter = new EmojiGridAdapter(getParentAct(), currentUser, currentHolder, etContent);
			emojiRecyclerView.setAdapter(emojiGridAdapter);
			// The emoji adapter also becomes etContent's editor-action listener, so keyboard
			// actions in the text box go to it.
			etContent.setOnEditorActionListener(emojiGridAdapter);
			mGridViewList.add(emojiRecyclerView);

			MyGridView gridView1 = new MyGridView(getParentAct());
			gridView1.setNumColumns(4);
			StickerGridAdapter stickerAdapter1 = new StickerGridAdapter(getParentAct(), currentUser, currentHolder, 0, 8);
			// A transparent ColorDrawable removes the grid's press highlight.
			gridView1.setSelector(new ColorDrawable(0));
			gridView1.setAdapter(stickerAdapter1);
			gridView1.setOnItemClickListener(stickerAdapter1);
			mGridViewList.add(gridView1);

			MyGridView gridView2 = new MyGridView(getParentAct());
			gridView2.setNumColumns(4);
			StickerGridAdapter stickerAdapter2 = new StickerGridAdapter(getParentAct(), currentUser, currentHolder, 1, 8);
			gridView2.setSelector(new ColorDrawable(0));
			gridView2.setAdapter(stickerAdapter2);
			gridView2.setOnItemClickListener(stickerAdapter2);
			mGridViewList.add(gridView2);
		} else {
			MyGridView gridView = new MyGridView(getParentAct());
			gridView.setNumColumns(4);
			StickerGridAdapter stickerAdapter1 = new StickerGridAdapter(getParentAct(), currentUser, currentHolder, 0, 8);
			gridView.setSelector(new ColorDrawable(0));
			gridView.setAdapter(stickerAdapter1);
			gridView.setOnItemClickListener(stickerAdapter1);
			mGridViewList.add(gridView);

			MyGridView gridView2 = new MyGridView(getParentAct());
			gridView2.setNumColumns(4);
			StickerGridAdapter stickerAdapter2 = new StickerGridAdapter(getParentAct(), currentUser, currentHolder, 1, 8);
			gridView2.setSelector(new ColorDrawable(0));
			gridView2.setAdapter(stickerAdapter2);
			gridView2.setOnItemClickListener(stickerAdapter2);
			mGridViewList.add(gridView2);
		}
	}

	/**
	 * Android holders start in voice mode: the record button, the text toggle and the emoji button
	 * show, and the call button is hidden. Other holders show the call button and the record
	 * button, and the emoji button only when emojiFlag is set. Both modes clear the text box.
	 */
	private void initToolBar() {
		if (androidDeviceFlag) {
			ivCall.setVisibility(View.GONE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.VISIBLE);
			ivRecord.setVisibility(View.VISIBLE);
			ivEmoji.setVisibility(View.VISIBLE);

			etContent.setText("");
			ivRecord.setBackgroundResource(R.drawable.edt_backgrund);
		} else {
			ivCall.setVisibility(View.VISIBLE);
			ivVoice.setVisibility(View.GONE);
			etContent.setVisibility(View.GONE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.VISIBLE);

			etContent.setText("");
			if (emojiFlag) {
				ivEmoji.setVisibility(View.VISIBLE);
				ivRecord.setBackgroundResource(R.color.login_btn_default);
			} else {
				ivEmoji.setVisibility(View.GONE);
				ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
			}
		}
	}

	/**
	 * The newest loadSize rows are requeried and the adapter gets the resulting list, which is
	 * null when the query fails or finds no rows. Any refresh or load indicator is then ended.
	 */
	private void notifyDataSetChanged(boolean scrollToBottom) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged(getChatMessages(loadSize));
		}

		if (mRefreshRecyclerView.isRefreshing()) {
			mRefreshRecyclerView.stopRefresh(true);
		}
		if (mRefreshRecyclerView.isLoading()) {
			mRefreshRecyclerView.stopLoad(true);
		}

		if (scrollToBottom) {
			scrollToLastPosition();
		}
	}

	/**
	 * The parameter is a row count, not an index. Rows come back newest first, limited to that
	 * count. Each row is inserted at index 0, so the list ends up oldest first. With ids 1 to 25
	 * and a limit of 10, the cursor yields 25 down to 16 and the list becomes 16 to 25. The result
	 * is null when there is no database, no rows or an exception.
	 */
	private List<ChatMsgBean> getChatMessages(int position) {
		ChatDatabase mDb;
		List<ChatMsgBean> list = null;
		Cursor cursor = null;

		try {
			mDb = ChatDbFactory.createDbWrapper(getParentAct(), String.valueOf(currentUser.getId()), String.valueOf(currentHolder.getHolderId()));
			if (mDb == null)
				return null;

			cursor = mDb.query(null, null, null, "_id DESC", String.valueOf(position));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int direction = cursor.getInt(cursor.getColumnIndex("direction"));
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					int length = cursor.getInt(cursor.getColumnIndex("length"));
					int msgType = cursor.getInt(cursor.getColumnIndex("type"));
					long msgTime = cursor.getLong(cursor.getColumnIndex("time"));
					String path = cursor.getString(cursor.getColumnIndex("path"));
					String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
					String url = cursor.getString(cursor.getColumnIndex("url"));
					String msg = cursor.getString(cursor.getColumnIndex("msg"));
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					long reportTime = cursor.getLong(cursor.getColumnIndex("reportTime"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					int target = cursor.getInt(cursor.getColumnIndex("target"));
					String contentUrl = cursor.getString(cursor.getColumnIndex("contentUrl"));

					ChatMsgBean.MessageDetail detail = new ChatMsgBean.MessageDetail();
					detail.setLatitude(latitude);
					detail.setLongitude(longitude);
					detail.setAddress(address);
					detail.setReportTime(reportTime);
					detail.setTitle(title);
					detail.setContent(content);
					// The flag is stored as an integer, and only 1 maps to true.
					detail.setTarget(target == 1);
					detail.setUrl(contentUrl);

					ChatMsgBean msgBean = new ChatMsgBean();
					msgBean.setFrom(currentUserId);
					msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
					msgBean.setId(id);
					msgBean.setDirection(direction);
					msgBean.setState(state);
					msgBean.setLength(length);
					msgBean.setMsgType(msgType);
					msgBean.setMsgTime(msgTime);
					msgBean.setPath(path);
					// An empty msg_id becomes 0. A non-numeric one throws NumberFormatException,
					// and the catch turns that into a null result for the whole query.
					msgBean.setMessageId(StringUtil.isEmpty(msgId) ? 0 : Long.valueOf(msgId));
					msgBean.setUrl(url);
					msgBean.setMsg(msg);

					msgBean.setDetail(detail);
					if (list == null) {
						list = new ArrayList<>();
					}
					list.add(0, msgBean);
				}
			}

		} catch (Exception e) {
			Log.e("getChatMessages", "Exception == " + e.toString());
			return null;
		} finally {
			// The finally block closes the cursor on every path, including the early return with
			// null.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	protected void fetchData() {
		if (currentUser != null && currentHolder != null) {

			if (NotificationCenter.isTabNew(getParentAct(), 2, currentHolder.getHolderId())) {
				NotificationCenter.setTabNew(getParentAct(), 2, false, currentHolder.getHolderId());
			}

			mAdapter.initData(currentUser, currentHolder);
		}
	}

	@Override
	protected void onInvisible() {
		LogUtils.e(TAG + "->onInvisible");
		// Playback stops whenever the fragment becomes invisible.
		stopPlay();
		super.onInvisible();
	}

	@Override
	public void onPause() {
		// On pause the record background is reset, and any playback and recording in progress are
		// stopped.
		ivRecord.setBackgroundResource(emojiFlag ? R.drawable.edt_backgrund : R.drawable.btn_corner_record_def);
		stopPlay();
		stopRecord();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopPlay();

		// The root view is detached from its parent. The recorder and the adapter are released and
		// set to null, so the next onCreateView and initView build new ones.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onRecordStateChanged(SilentRecord.RecorderState previous, SilentRecord.RecorderState current) {
		switch (current) {
			case STATE_RECORDING:
				mRecordRootView.setVisibility(View.VISIBLE);
				mLevelImg.setVisibility(View.VISIBLE);
				mCancelImg.setVisibility(View.INVISIBLE);
				mRecordTv.setText(R.string.press_talk_and_release_to_send);
				mRecordTv.setTextColor(getResources().getColor(R.color.black));
				mTextBg.setVisibility(View.GONE);
				break;
			case STATE_IDLE:
				mRecordRootView.setVisibility(View.GONE);
				break;
			case STATE_RECORD_SHORT:
				mRecordRootView.setVisibility(View.GONE);
				ToastUtil.show(getParentAct(), getParentAct().getResources().getString(R.string.record_time_short));
				break;
			case STATE_RECORD_END:
				mRecordRootView.setVisibility(View.GONE);
				sendVoiceMessage(mRecorder.getOutputFilePath());
				break;
			case STATE_CANCEL:
				mRecordRootView.setVisibility(View.GONE);
				ToastUtil.show(getParentAct(), getParentAct().getResources().getString(R.string.record_cacle_send));
				break;
			case STATE_ERROR:
				mRecordRootView.setVisibility(View.GONE);
				ToastUtil.show(getParentAct(), getParentAct().getResources().getString(R.string.record_failed));
				break;
		}

	}

	@Override
	public void onRecordMicStatusUpdate(int amplitude) {
		if (!isResumed()) {
			return;
		}
		int index = amplitude / 5;
		switch (index) {
			case 0:
				mLevelImg.setImageResource(R.drawable.icon_vol_1);
				break;
			case 1:
				mLevelImg.setImageResource(R.drawable.icon_vol_2);
				break;
			case 2:
				mLevelImg.setImageResource(R.drawable.icon_vol_3);
				break;
			case 3:
				mLevelImg.setImageResource(R.drawable.icon_vol_4);
				break;
			case 4:
				mLevelImg.setImageResource(R.drawable.icon_vol_5);
				break;
			default:
				mLevelImg.setImageResource(R.drawable.icon_vol_5);
				break;
		}
	}

	private void stopPlay() {
		if (null != mAdapter) {
			mAdapter.stopPlayVoice();
		}
	}

	private void stopRecord() {
		if (mRecorder != null) {
			mRecorder.stopRecord();
		}
	}

	private void sendVoiceMessage(String path) {
		// A null path or a missing user or holder returns without sending anything.
		if (path == null)
			return;

		if (currentUser == null || currentHolder == null) {
			return;
		}

		long time = System.currentTimeMillis();
		ChatMsgBean msg = new ChatMsgBean();
		msg.setFrom(currentUserId);
		msg.setTo(String.valueOf(currentHolder.getHolderId()));
		msg.setPath(path);
		msg.setMsgTime(time);
		try {
			// If the duration cannot be read, the error is printed and the length stays unset. The
			// message is still sent.
			int duration = Utility.getFileDuration(path);
			msg.setLength(duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Voice messages use type 1. The integrality flag is true only for Android holders.
		msg.setMsgType(1);

		boolean integrality = App.isAndroidDevice(currentHolder.getDevicetype());
		AmrManager.getManager().sendMessage(getParentAct(), msg, integrality);
	}

	/**
	 * The annotation binds clicks for the five listed ids. refresh_view reaches this method
	 * through the setOnClickListener call in initView.
	 */
	@OnClick({R.id.ivEmoji, R.id.ivCall, R.id.ivVoice, R.id.ivText, R.id.etContent})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.etContent:
				// 判断显示键盘还是切换到表情界面
				judgeShowSoftInput(etContent.getText().toString());
				break;
			case R.id.ivCall:
				// With no holder, tapping the call button prompts through App.showAddCapsule
				// instead of dialing.
				if (currentHolder == null) {
					App.showAddCapsule(getParentAct());
					break;
				}
				String bandMobileNumber = currentHolder.getSim();

				if (TextUtils.isEmpty(bandMobileNumber)) {
					ToastUtil.show(App.appContext, this.getString(R.string.home_no_phone));
				} else {
					// ACTION_DIAL opens the dialer with the number filled in. It does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + bandMobileNumber));
					startActivity(intent);
				}
				scrollToLastPosition();
				break;
			case R.id.ivEmoji:
				judgeShowOrHiddenEmojiPager(etContent.getText().toString());
				break;
			case R.id.ivText:
				ivVoice.setVisibility(View.VISIBLE);
				ivText.setVisibility(View.GONE);
				ivRecord.setVisibility(View.GONE);
				etContent.setVisibility(View.VISIBLE);
				etContent.requestFocus();

				// The text is cleared first, so judgeShowSoftInput skips its emoji check and only
				// opens the keyboard if it is closed.
				etContent.setText("");
				// 判断显示键盘还是切换到表情界面
				judgeShowSoftInput(etContent.getText().toString());
				break;
			case R.id.ivVoice:
				ivVoice.setVisibility(View.GONE);
				ivText.setVisibility(View.VISIBLE);
				etContent.setVisibility(View.GONE);
				ivRecord.setVisibility(View.VISIBLE);

				// The one-shot listener hides the emoji frame once the keyboard is reported
				// hidden, then removes itself.
				toggleSoftInput(etContent, false, new InputToggleResult() {
					@Override
					public void onResult(int result) {
						hideEmojiFrame();
						softInputResultReceiver.removeSoftKeyboardStateListener(this);
					}
				});
				break;
			case R.id.refresh_view:
				// Tapping the message list dismisses the keyboard and the emoji frame. If only the
				// frame is open, hideSoftInputFromWindow returns false, and toggleSoftInput runs
				// the callback at once, so the frame still closes.
				if (softInputResultReceiver.isSoftInputActive() || isEmojiFrameVisible()) {
					// 隐藏表情
					toggleSoftInput(etContent, false, new InputToggleResult() {
						@Override
						public void onResult(int result) {
							hideEmojiFrame();
							softInputResultReceiver.removeSoftKeyboardStateListener(this);
						}
					});
				}
				break;
		}
	}

	private boolean isEmojiFrameVisible() {
		return emojiFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * In Android mode, showing the frame also switches the bar to text mode: the edit box and
	 * voice toggle show, and the record button is hidden.
	 */
	private void showEmojiFrame() {
		emojiFrame.setVisibility(View.VISIBLE);
		if (androidDeviceFlag) {
			ivVoice.setVisibility(View.VISIBLE);
			ivText.setVisibility(View.GONE);
			ivRecord.setVisibility(View.GONE);
			etContent.setVisibility(View.VISIBLE);
		}
	}

	private void hideEmojiFrame() {
		emojiFrame.setVisibility(View.GONE);
		scrollToLastPosition();
	}

	/**
	 * getItemCount is passed as the target position, and nothing scrolls when the list is empty.
	 */
	private synchronized void scrollToLastPosition() {
		if (mAdapter.getItemCount()>0){
			mRefreshRecyclerView.scrollToPosition(mAdapter.getItemCount());
		}
	}

	/**
	 * Detects the soft keyboard from layout changes, because the input method manager does not
	 * report its visibility directly. Listeners hear only about open and close transitions.
	 */
	private class SoftInputStateReceiver implements ViewTreeObserver.OnGlobalLayoutListener {

		/**
		 * This holds one permanent listener from initView plus one-shot listeners added by
		 * toggleSoftInput. The one-shot listeners remove themselves after their first result.
		 */
		private final List<InputToggleResult> listeners = new LinkedList<InputToggleResult>();

		private final View activityRootView;

		private int lastSoftKeyboardHeightInPx;

		private boolean softInputActive;

		private final Handler mHandler;

		public SoftInputStateReceiver(View activityRootView, Handler handler, boolean defaultIsSoftInputVisible) {
			this.activityRootView = activityRootView;
			this.softInputActive = defaultIsSoftInputVisible;
			this.mHandler = handler;

			// The receiver registers itself on the view's tree observer when constructed.
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		public SoftInputStateReceiver(View activityRootView, Handler mHandler) {
			this(activityRootView, mHandler, false);
		}

		@Override
		public void onGlobalLayout() {

			final Rect r = new Rect();
			// r将自动得到键盘区域的坐标。
			activityRootView.getWindowVisibleDisplayFrame(r);

			// 通过比较 r 可以算出键盘的高度。
			int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
			if (NavagationBarUtil.checkDeviceHasNavigationBar(getParentAct())) {
				heightDiff -= NavagationBarUtil.getVirtualBarHeigh(getParentAct());
			}

			if (!this.softInputActive && heightDiff > 100) {
				// if more than 100 pixels, its probably a keyboard...

				this.softInputActive = true;
				notifyOnSoftKeyboardOpened(heightDiff);
			} else if (this.softInputActive && heightDiff < 100) {

				this.softInputActive = false;
				notifyOnSoftKeyboardClosed();
			}
		}

		public boolean isSoftInputActive() {
			return softInputActive;
		}

		public int getLastSoftKeyboardHeightInPx() {
			return lastSoftKeyboardHeightInPx;
		}

		/**
		 * A null listener is ignored. The same listener can be added more than once, and each
		 * remove call drops one entry.
		 */
		public void addSoftKeyboardStateListener(InputToggleResult listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		public void removeSoftKeyboardStateListener(InputToggleResult listener) {
			listeners.remove(listener);
		}

		private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
			this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;

			// Delivery is posted through the Handler, so listeners run after the current layout
			// pass. onReceiveResult walks a copy of the list, so a listener may remove itself.
			if (mHandler != null) {
				mHandler.post(new MyRunnable(InputMethodManager.RESULT_SHOWN));
			} else {
				onReceiveResult(InputMethodManager.RESULT_SHOWN);
			}
		}

		private void notifyOnSoftKeyboardClosed() {
			// Close events are delivered the same way, through the Handler when there is one, with
			// RESULT_HIDDEN.
			if (mHandler != null) {
				mHandler.post(new MyRunnable(InputMethodManager.RESULT_HIDDEN));
			} else {
				onReceiveResult(InputMethodManager.RESULT_HIDDEN);
			}
		}

		private void onReceiveResult(int result) {
			for (InputToggleResult listener : new ArrayList<>(listeners)) {
				if (listener != null) {
					listener.onResult(result);
				}
			}
		}

		/**
		 * Carries one result code to the Handler's thread and hands it to onReceiveResult there.
		 */
		class MyRunnable implements Runnable {

			private final int mResultCode;

			MyRunnable(int resultCode) {
				mResultCode = resultCode;
			}

			@Override
			public void run() {
				onReceiveResult(mResultCode);
			}
		}
	}

	/**
	 * With no view or no input method manager, the requested outcome is reported at once without
	 * registering the callback. Otherwise the callback is registered first. If the show or hide
	 * call returns false, the callback runs directly, so a one-shot listener still fires and
	 * removes itself. When the call returns true, the result arrives later through onGlobalLayout.
	 */
	private void toggleSoftInput(View view, boolean show, InputToggleResult toggleResult) {
		LogUtil.d("toggleSoftInput>>>" + show);
		if (view == null) {
			if (toggleResult != null) {
				toggleResult.onResult(show ? InputMethodManager.RESULT_SHOWN : InputMethodManager.RESULT_HIDDEN);
			}
			return;
		}
		InputMethodManager imm = (InputMethodManager) getParentAct().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm == null) {
			LogUtil.e("没有找到键盘");
			if (toggleResult != null) {
				toggleResult.onResult(show ? InputMethodManager.RESULT_SHOWN : InputMethodManager.RESULT_HIDDEN);
			}
			return;
		}

		softInputResultReceiver.addSoftKeyboardStateListener(toggleResult);
		if (show) {
			if (!imm.showSoftInput(view, 0) && toggleResult != null) {

				toggleResult.onResult(InputMethodManager.RESULT_SHOWN);
			}
		} else {
			if (!imm.hideSoftInputFromWindow(view.getWindowToken(), 0) && toggleResult != null) {

				toggleResult.onResult(InputMethodManager.RESULT_HIDDEN);
			}
		}
	}

	/**
	 * If the box holds text that EmojiFilter.isWherecomEmoji accepts once blanks are removed,
	 * nothing happens while the emoji frame is visible, and otherwise the text is cleared. Other
	 * text is left as it is. The keyboard then opens if it is closed, and the emoji frame is
	 * hidden once the result comes in.
	 */
	private void judgeShowSoftInput(String content) {
		if (!(StringUtil.isEmpty(content)) && EmojiFilter.isWherecomEmoji(StringUtil.replaceBlank(content))) {
			if (isEmojiFrameVisible()) {
				return;
			}
			etContent.setText("");
		}

		// 需要输入键盘
		if (!softInputResultReceiver.isSoftInputActive()) {
			toggleSoftInput(etContent, true, new InputToggleResult() {
				@Override
				public void onResult(int result) {
					hideEmojiFrame();
					softInputResultReceiver.removeSoftKeyboardStateListener(this);
				}
			});
		}
	}

	/**
	 * Text is cleared unless it passes the emoji check. An open keyboard is hidden, and its
	 * callback scrolls to the end, so the immediate scroll runs only when the keyboard was already
	 * closed. The emoji frame is toggled either way.
	 */
	private void judgeShowOrHiddenEmojiPager(String content) {
		if (!EmojiFilter.isWherecomEmoji(StringUtil.replaceBlank(content))) {
			etContent.setText("");
		}

		boolean previousIsSoftInputActive = softInputResultReceiver.isSoftInputActive();
		if (previousIsSoftInputActive) {
			toggleSoftInput(etContent, false, new InputToggleResult() {
				@Override
				public void onResult(int result) {
					scrollToLastPosition();
					softInputResultReceiver.removeSoftKeyboardStateListener(this);
				}
			});
		}

		if (isEmojiFrameVisible()) {
			// 隐藏表情
			hideEmojiFrame();
		} else {
			// 显示表情
			showEmojiFrame();
		}
		if (!previousIsSoftInputActive) {
			scrollToLastPosition();
		}
		etContent.requestFocus();
		etContent.setSelection(etContent.getText().length());// 将光标移到文本框内容最后
	}

	/**
	 * The result codes are InputMethodManager.RESULT_SHOWN or RESULT_HIDDEN.
	 */
	private interface InputToggleResult {
		void onResult(int resultCode);
	}

	/**
	 * Serves the views in mGridViewList as pages and keeps the row of indicator dots in step with
	 * the selected page.
	 */
	private class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private List<View> pointViews;

		MyPagerAdapter(int pageCount) {
			createPointView(pageCount);
		}

		/**
		 * Old dots are removed first so a rebuild does not stack new dots on top of them. All dots
		 * share one 10dp-square LayoutParams, so the 10dp left margin set for the first dot
		 * applies to every dot.
		 */
		private void createPointView(int pointCount) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					Utility.dip2px(getParentAct(), 10), Utility.dip2px(getParentAct(), 10));
			pointViews = new ArrayList<>(pointCount);
			pointContainer.removeAllViews();
			for (int i = 0; i < pointCount; i++) {
				View view = new View(getParentAct());
				//第一个点使用blue
				if (i == 0) {
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_blue));
					layoutParams.setMargins(Utility.dip2px(getParentAct(), 10), 0, 0, 0);
				} else {
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
				}
				view.setLayoutParams(layoutParams);
				pointContainer.addView(view);
				pointViews.add(view);
			}
		}

		@Override
		public int getCount() {
			return mGridViewList == null ? 0 : mGridViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int arg1) {
			// Because getCount equals the list size, the modulo leaves the position unchanged. The
			// same View objects are added back each time a page is instantiated.
			arg1 = arg1 % mGridViewList.size();
			View view = mGridViewList.get(arg1);
			emojiViewPager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int arg1, Object arg2) {
			int prePosition = arg1 % mGridViewList.size();
			View view = mGridViewList.get(prePosition);
			emojiViewPager.removeView(view);
		}

		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int position) {
			int pre = position % mGridViewList.size();

			int count = 0;
			for (View view : pointViews) {
				view.setBackgroundDrawable(getResources().getDrawable(
						pre == count ? R.drawable.point_blue : R.drawable.point_gray));
				count++;
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	}
}
