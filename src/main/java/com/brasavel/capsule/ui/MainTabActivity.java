package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.base.BaseSlidingActivity;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.msg.MessageFrag;
import com.brasavel.capsule.ui.setting.SettingFrag;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.LogUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.slidingmenu.lib.SlidingMenu;

import java.util.Iterator;
import java.util.List;

public class MainTabActivity extends BaseSlidingActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {
    public static final String TAG = MainTabActivity.class.getSimpleName();

    public interface UpdateAble {
        void onUpdate(HolderBean currentHolder);

        int getTitleRes();
    }

    private static final String[] tags = new String[]{"home", "msg", "chat", "setting"};
    private static Boolean isExit = false;

    private BaseFragment mCurrentFrag, mPrevFrag;
    private MainContentFrag mainFragment;
    private ChatFragment chatFragment;
    private MessageFrag msgFragment;
    private SettingFrag settingFragment;

    private FragmentManager fm;
    @ViewInject(R.id.act_maintab_radiogroup)
    private RadioGroup mRadioGroup;
    @ViewInject(R.id.rbHome)
    private RadioButton rbHome;
    @ViewInject(R.id.rbMsg)
    private RadioButton rbMsg;
    @ViewInject(R.id.rbChat)
    private RadioButton rbChat;
    @ViewInject(R.id.rbSetting)
    private RadioButton rbSetting;
    @ViewInject(R.id.ivUnreadSysMsg)
    private ImageView ivUnreadSysMsg;
    @ViewInject(R.id.ivUnreadChatMsg)
    private ImageView ivUnreadChatMsg;
    @ViewInject(R.id.act_abs_btn_left)
    private ImageView mLeftBtn;

    private SlidingMenu mSlidingMenu;

    private Runnable mUpdateRunable;
    private Runnable mChangeRGRunable;
    private HolderBean mCurrentHolder;
    private ListView mRightMenuLv;
    private RightMenuAdapter mRightMenuAdapter;
    private User currentUser;
    private String refreshedToken;
    private String mAppVersion;

    public HolderBean getmCurrentHolder() {
        return mCurrentHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithHead(R.layout.act_maintab, R.string.Home, R.drawable.map_head_boy, this);
        // A token kept in Hawk means it has not been sent yet; the key is deleted once the server
        // accepts it in onApiResult.
        refreshedToken = Hawk.get(MyFirebaseMessagingService.REFRESHED_TOKEN, null);
        if (refreshedToken != null) {
            postFCMToken();
        }
        ViewUtils.inject(MainTabActivity.this);
        mRightImgBtn.setVisibility(View.VISIBLE);
        mRightImgBtn.setImageResource(R.drawable.avatar_def);
        currentUser = App.getUser(MainTabActivity.this);
        // Without a logged-in user the activity finishes, but the rest of onCreate still runs
        // afterwards.
        if (currentUser != null) {
            // The topic is named from the user alias with the suffix "_ANDROID".
            FirebaseMessaging.getInstance().subscribeToTopic(currentUser.getAlias() + "_ANDROID");
            SWHttpApi.getHolderList(MainTabActivity.this, currentUser.getId());
            SWHttpApi.checkUpdate(MainTabActivity.this, CommonUtils.getVersionCode(MainTabActivity.this));
        } else {
            finish();
        }

        fm = getSupportFragmentManager();
        setCurrentHolder(DBAdapter.getCurrentHolder(MainTabActivity.this));
        registerReceiver();
        mChangeRGRunable = new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                mRadioGroup.check(R.id.rbMsg);
                sendBroadcast(new Intent("android.brasavel.message.change"));
            }
        };

        initView();
        initEvent();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateToolbar();
    }

    private void initView() {
        mainFragment = MainContentFrag.newInstance(mCurrentHolder, currentUser);
        msgFragment = MessageFrag.newInstance(mCurrentHolder);
        chatFragment = ChatFragment.newInstance(mCurrentHolder, currentUser);
        settingFragment = SettingFrag.newInstance(mCurrentHolder);
        mCurrentFrag = mainFragment;
        // The home fragment is added under tags[0] so setCurrentHolder can find it by tag.
        fm.beginTransaction().add(R.id.contentFrame, mCurrentFrag, tags[0]).commit();
        mLeftBtn.setImageResource(R.drawable.icon_main_tab_left);
        initSlidingMenu();
    }

    private void initEvent() {
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleStartIntent(intent);
    }

    private void handleStartIntent(Intent intent) {
        // A holderId of 0 or less selects the holder stored as current instead.
        long holderId = intent.getLongExtra("holderId", 0);
        int mCmd = intent.getIntExtra("cmd", 0);
        if (intent.getBooleanExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", false)) {
            SWHttpApi.getHolderList(MainTabActivity.this, currentUser.getId());
        }
        HolderBean findHolder = null;
        if (holderId > 0) {
            findHolder = DBAdapter.getHolderById(MainTabActivity.this, holderId);
        } else {
            findHolder = DBAdapter.getCurrentHolder(MainTabActivity.this);
        }

        // The tab is not reset here, because gotoTargetFragment below picks the tab explicitly.
        setCurrentHolder(findHolder, false);
        // A count of 1 means only the "add" row is listed, so the holder list is fetched again.
        if (mRightMenuAdapter.getCount() == 1) {
            SWHttpApi.getHolderList(MainTabActivity.this, currentUser.getId());
        }


        BaseFragment gotoFragment = mainFragment;
        // Command 2 opens chat, commands that PushMessageData counts as saved messages open the
        // message tab, and anything else opens home.
        if (mCmd > 0) {
            Log.e(TAG, "handleStartIntent ");
            if (2 == mCmd) {
                gotoFragment = chatFragment;
            } else if (PushMessageData.isSaveMsg(mCmd)) {
                gotoFragment = msgFragment;
            }
        }
        gotoTargetFragment(gotoFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetUnreadMark();
        if (mCurrentFrag != null) {
            mCurrentFrag.setUserVisibleHint(true);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pending tab-switch and holder-switch runnables are removed before state is saved, so
        // they cannot touch fragments or commit transactions after the state is frozen.
        mRadioGroup.removeCallbacks(mChangeRGRunable);
        if (mUpdateRunable != null) {
            mRightMenuLv.removeCallbacks(mUpdateRunable);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newReceiver);
        super.onDestroy();
    }

    private void initSlidingMenu() {
        setBehindContentView(R.layout.frag_rightmenu);
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setSlidingEnabled(true);
        mSlidingMenu.setTouchModeAbove(2);
        // The behind offset leaves the menu 100 dp wide, whatever the screen width.
        int widthcount = ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPxInt(this, 100F);
        mSlidingMenu.setBehindOffset(widthcount);// 菜单宽度 dp
        mSlidingMenu.setFadeEnabled(false);
        mSlidingMenu.setBehindScrollScale(0.25f);
        mSlidingMenu.setFadeDegree(0.5f);
        mSlidingMenu.setMode(1);

        mSlidingMenu.setSecondaryMenu(R.layout.frag_rightmenu);
        mRightMenuLv = (ListView) mSlidingMenu.getSecondaryMenu();
        // An empty header row 50 dp tall pushes the list down; it shifts every list position by
        // one, which onItemClick accounts for.
        View view = new View(this);// 第一个view放空
        AbsListView.LayoutParams header = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(this, 50F));
        view.setLayoutParams(header);
        mRightMenuLv.addHeaderView(view);

        mRightMenuAdapter = new RightMenuAdapter();
        mRightMenuLv.setAdapter(mRightMenuAdapter);
        mRightMenuLv.setOnItemClickListener(mRightMenuAdapter);
        mSlidingMenu.setBackgroundResource(R.drawable.main_slidingmenu_backgrund);
        mSlidingMenu.setOnClosedListener(this);
        mSlidingMenu.setOnOpenedListener(this);

        mSlidingMenu.setBehindCanvasTransformer((canvas, percentage, cavasWidth) -> {
            // The menu grows from 75% to 100% scale as it opens.
            float scale = (float) (0.75 + percentage * 0.25);
            canvas.scale(scale, scale, -canvas.getWidth() >> 1,
                    canvas.getHeight() >> 1);

        });
        mSlidingMenu
                .setAboveCanvasTransformer((canvas, percentage, cavasWidth) -> {
                    // The content shrinks to 85% scale at full open, pivoting on the edge the menu
                    // slides from.
                    float scale = (float) (1 - percentage * 0.15);
                    if (cavasWidth < 0) {
                        canvas.scale(scale, scale, 0,
                                canvas.getHeight() >> 1);
                    } else {
                        canvas.scale(scale, scale, canvas.getWidth(),
                                canvas.getHeight() >> 1);
                    }
                });

    }

    /**
     * Fragments are hidden and shown rather than replaced, so each keeps its state; the tag index
     * picks the name from tags, matching the lookup in setCurrentHolder.
     */
    public void switchContent(BaseFragment from, BaseFragment to, int tag) {
        if (from != null && to != null && from != to) {
            mCurrentFrag = to;
            FragmentTransaction fmt = fm.beginTransaction();
            if (!to.isAdded()) { // 先判断是否被add过
                fmt.hide(from).add(R.id.contentFrame, to, tags[tag])
                        .commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                fmt.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }

            from.setUserVisibleHint(false);
            to.setUserVisibleHint(true);
        }
    }

    /**
     * 令牌初始化
     *
     * @param deviceList
     */
    private void initDeviceList(List<HolderBean> deviceList) {
        if (deviceList != null) {
            int size = deviceList.size();
            if (size > 0) {

                // The stored selection is read before the holder table is cleared, so the same
                // holder can stay selected once the fresh list is saved.
                HolderBean rDev = DBAdapter.getCurrentHolder(MainTabActivity.this);
                HolderBean mCurrentHolder = null;
                DBAdapter.deleteAllHolder(MainTabActivity.this);
                if (rDev != null) {
                    for (HolderBean capsuleDevice : deviceList) {
                        if (capsuleDevice.getHolderId() == rDev.getHolderId()) {
                            capsuleDevice.setSelect(1);
                            mCurrentHolder = capsuleDevice;
                            break;
                        }
                    }
                }
                // If the previously selected holder is absent from the server list, the first
                // entry becomes the selection.
                if (mCurrentHolder == null) {
                    mCurrentHolder = deviceList.get(0);
                    mCurrentHolder.setSelect(1);
                }
                DBAdapter.saveHolders(MainTabActivity.this, deviceList);
                setCurrentHolder(mCurrentHolder);
                mRightMenuAdapter.updateList(DBAdapter
                        .getHolders(MainTabActivity.this));

            } else {
                DBAdapter.deleteAllHolder(MainTabActivity.this);
                if ((this.mCurrentHolder) != null) {
                    NotificationCenter.setTabNew(MainTabActivity.this,
                            2, true,
                            this.mCurrentHolder.getHolderId());// 设置chat新消息的提示
                    Hawk.put("key_cache_" + mCurrentHolder.getHolderId(), null);
                    this.mCurrentHolder = null;
                }

                updateToolbar();
                ivUnreadChatMsg.setVisibility(View.GONE);
                mainFragment.initPicLayout();
                mRightMenuAdapter.updateList(null);
                //添加令牌
                startAddAct();
            }
        } else {// 接口调用出错，从数据库中取
            HolderBean mCurrentHolder = DBAdapter
                    .getCurrentHolder(MainTabActivity.this);
            if (mCurrentHolder == null) {
                startAddAct();

            } else {//更新界面数据
                setCurrentHolder(mCurrentHolder);
                mRightMenuAdapter
                        .updateList(DBAdapter.getHolders(MainTabActivity.this));
            }
        }
    }

    /**
     * The optional flag defaults to true; passing false keeps the current tab even when the new
     * holder's device type lacks chat or messages.
     */
    private void setCurrentHolder(HolderBean holderBean, boolean... needReback) {
        // When the new holder serializes to the same JSON as the current one, nothing is updated,
        // avoiding redundant fragment refreshes and database writes.
        if (holderBean != null && mCurrentHolder != null
                && holderBean.toJson().equals(mCurrentHolder.toJson())) {

        } else {

            mCurrentHolder = holderBean;
            boolean isNeedReback = true;
            if (needReback != null && needReback.length > 0) {
                isNeedReback = needReback[0];
            }
            DBAdapter.setCurrentHolder(MainTabActivity.this, mCurrentHolder);
            // Only fragments already added under one of the tags are notified; each must implement
            // UpdateAble or the cast fails.
            for (int i = 0; i < tags.length; i++) {
                android.support.v4.app.Fragment fragment = fm.findFragmentByTag(tags[i]);
                if (fragment != null) {
                    ((UpdateAble) fragment).onUpdate(mCurrentHolder);
                }
            }
            boolean hasChat = false;
            // With no holder, chat defaults to off but the chat tab stays visible, and messages
            // default to on.
            boolean hasMessage = true;
            if (mCurrentHolder != null) {
                hasChat = App.hasChat(mCurrentHolder.getDevicetype());
                hasMessage = App.hasMsg(mCurrentHolder.getDevicetype());
            }
            if (!hasChat && mCurrentHolder != null) {
                findViewById(R.id.rbChat).setVisibility(View.GONE);
                findViewById(R.id.ivUnreadChatMsg).setVisibility(View.GONE);
            } else {
                findViewById(R.id.rbChat).setVisibility(View.VISIBLE);
            }
            // The message tab and its unread mark are hidden regardless of device type.
            findViewById(R.id.rbMsg).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadSysMsg).setVisibility(View.GONE);
            // Leaves the chat or message tab when the new holder's device type does not support
            // it, returning to the previously shown fragment.
            if (isNeedReback && !hasChat && mCurrentFrag != null && mCurrentFrag instanceof ChatFragment) {
                gotoPrevFragment();
            } else if (isNeedReback && !hasMessage && mCurrentFrag != null && mCurrentFrag instanceof MessageFrag) {
                gotoPrevFragment();
            }
            updateToolbar();
        }
    }

    /**
     * 更新标题栏右侧头像
     */
    public void updateToolbar() {
        mHeadImg.setVisibility(View.GONE);
        if (mCurrentFrag != null && !(mCurrentFrag instanceof SettingFrag)) {
            mLeftBtn.setVisibility(View.GONE);
        } else {
            mLeftBtn.setVisibility(View.VISIBLE);
        }

        final String imgUrl = mCurrentHolder != null ? mCurrentHolder.getFullAvatar() : "";
        // A holder with no sex set gets the neutral default avatar; with no holder at all, the
        // account default is used.
        final int defResId = mCurrentHolder != null ?
                (mCurrentHolder.getSex() == null) ? R.drawable.avatar_1_def :
                        (mCurrentHolder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl)
                : R.drawable.avatar_def;

        GlideUtil.showImage(MainTabActivity.this, imgUrl, mRightImgBtn, defResId);
        //设置 Title
        int resTitle = mCurrentFrag != null ? ((UpdateAble) mCurrentFrag).getTitleRes() : -1;
        if (resTitle > 0) {
            setTitle(resTitle);
        } else if (mCurrentHolder != null) {
            setTitle(mCurrentHolder.getHolderName());
        } else {
            setTitle(R.string.app_name);
        }
    }

    //启动令牌添加界面

    private void startAddAct() {
        Intent intent = new Intent(MainTabActivity.this, AddCapsuleActivity.class);
        intent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, true);
        startActivity(intent);
    }

    @Override
    public void onApiResult(boolean success, String errorMsg, ApiEnum method, ReturnBean<?> data, Object tag) {
        if (success) {
            switch (method) {
                case GET_HOLDER_LIST:
                    List<HolderBean> holderBeans = (List<HolderBean>) data.getObject();
                    initDeviceList(holderBeans);

                    break;
                case CHECK_UPDATE:
                    // No update dialog is shown while a download is already running, or when the
                    // status is 0.
                    if (data != null && !App.isDownload) {
                        CheckUpdateBean updateBean = (CheckUpdateBean) data.getObject();
                        if (updateBean != null && updateBean.getStatus() != 0) {
                            DownloadManager downloadManager = new DownloadManager(MainTabActivity.this, updateBean.getDownload(), updateBean.getContent());
                            downloadManager.showNoticeDialog(updateBean.getStatus());
                        }
                    }
                    break;
                case POST_fCM_REGISTID:
                    LogUtil.i((TAG + ">>>>" + "FCM" + ">>>>" + "success "));
                    Hawk.delete(MyFirebaseMessagingService.REFRESHED_TOKEN);
                    break;
            }
        } else {
            switch (method) {
                case GET_HOLDER_LIST:
                    // Failure takes the same path as a null list, so the cached holders are shown
                    // first.
                    initDeviceList(null);
                    if (data != null) {
                        String code = data.getCode();
                        // 40102：Token失效或已经过期
                        if ("40102".equals(code)) {
                            ToastUtil.show(this, getResources().getString(R.string.invalid_token));
                            App.exitToLogin(MainTabActivity.this);
                        } else {
                            ProgressHUD.dismissProgress(MainTabActivity.this, false, data.getMessage());
                        }
                    } else {
                        ProgressHUD.dismissProgress(MainTabActivity.this, false, R.string.unknown_network_error);
                    }
                    break;
                case POST_fCM_REGISTID:
                    LogUtil.i((TAG + ">>>>" + "FCM" + ">>>>" + "Error=" + errorMsg));
                    break;
            }
        }
    }

    private VelocityTracker mTracker;

    private float startX = 0f, endX = 0f;
    private float startY = 0f, endY = 0f;

    private float xSpeed;
    private float ySpeed;

    /**
     * Tracks a left swipe across the whole screen to open the holder menu. It needs at least 50 px
     * of horizontal travel, under 150 px of vertical drift and a horizontal speed over 100 px/s;
     * for example, moving from x=400 to x=300 qualifies.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mTracker == null) {
                    mTracker = VelocityTracker.obtain();
                } else {
                    mTracker.clear();
                }
                mTracker.addMovement(ev);

                startX = ev.getX();
                startY = ev.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                mTracker.addMovement(ev);
                // Velocity is taken in pixels per second.
                mTracker.computeCurrentVelocity(1000);
                xSpeed = (int) Math.abs(mTracker.getXVelocity());
                ySpeed = (int) Math.abs(mTracker.getYVelocity());

                break;
            case MotionEvent.ACTION_UP:
                if (mTracker != null) {
                    mTracker.recycle();
                    mTracker = null;
                }
                endX = ev.getX();
                endY = ev.getY();

                if (startX - endX > 50) {
                    if ((Math.abs(startY - endY) < 150) && (xSpeed > 100)) {
                        // show list
                        if ((mCurrentFrag != null) && ((mCurrentFrag instanceof MessageFrag) || (mCurrentFrag instanceof ChatFragment))) {
                            break;
                        }

                        // Opens the menu through the same path as the right header button,
                        // including the refresh flag and adapter refresh.
                        findViewById(R.id.act_abs_btn_right).performClick();
                        return true;
                    }
                }

                break;

        }
        // The base class still receives every event except a swipe that opened the menu.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        mPrevFrag = mCurrentFrag;
        switch (checkedId) {
            case R.id.rbHome:
                // Arguments are only set before the fragment's view has been initiated, so the
                // current holder and user are passed in for the first display.
                if (!mainFragment.isViewInitiated()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_holder", mCurrentHolder);
                    bundle.putSerializable("current_user", currentUser);
                    mainFragment.setArguments(bundle);
                }
                switchContent(mPrevFrag, mainFragment, 0);
                break;
            case R.id.rbMsg:
                Extras.NEED_REFRESH = true;
                if (!msgFragment.isViewInitiated()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_holder", mCurrentHolder);
                    bundle.putSerializable("current_user", currentUser);
                    msgFragment.setArguments(bundle);
                }

                switchContent(mPrevFrag, msgFragment, 1);
                resetUnreadMark();
                break;
            case R.id.rbChat:
                // Without a holder the chat tab opens the add prompt instead; the radio button
                // stays checked while the visible fragment does not change.
                if (mCurrentHolder == null) {
                    App.showAddCapsule(MainTabActivity.this);
                    return;
                }
                if (!chatFragment.isViewInitiated()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_holder", mCurrentHolder);
                    bundle.putSerializable("current_user", currentUser);
                    chatFragment.setArguments(bundle);
                }
                switchContent(mPrevFrag, chatFragment, 2);
                // Opening chat clears the chat unread flag for the current holder.
                if (mCurrentFrag != null && mCurrentHolder != null) {
                    NotificationCenter.setTabNew(MainTabActivity.this, 2, false, mCurrentHolder.getHolderId());
                }
                break;
            case R.id.rbSetting:
                if (!settingFragment.isViewInitiated()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_holder", mCurrentHolder);
                    bundle.putSerializable("current_user", currentUser);
                    settingFragment.setArguments(bundle);
                }
                switchContent(mPrevFrag, settingFragment, 3);
                break;
        }

        updateToolbar();

    }

    /**
     * The radio button is checked rather than switching directly, so onCheckedChanged performs the
     * switch. A null target falls back to home.
     */
    public void gotoTargetFragment(BaseFragment mCurrentFrag) {
        if (mCurrentFrag == null || mCurrentFrag instanceof MainContentFrag) {
            rbHome.setChecked(true);
        } else if (mCurrentFrag instanceof MessageFrag) {
            rbMsg.setChecked(true);
        } else if (mCurrentFrag instanceof ChatFragment) {
            rbChat.setChecked(true);
        } else if (mCurrentFrag instanceof SettingFrag) {
            rbSetting.setChecked(true);
        }
    }

    public void gotoPrevFragment() {
        gotoTargetFragment(mPrevFrag);
    }


    @Override
    @OnClick({R.id.act_abs_btn_left, R.id.act_abs_btn_right})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_left:
                startActivity(new Intent(MainTabActivity.this, SystemSettingsActivity.class));
                break;
            case R.id.act_abs_btn_right:
                Extras.NEED_REFRESH = true;
                if (mRightMenuAdapter != null) {
                    mRightMenuAdapter.notifyDataSetChanged();
                }
                showSecondaryMenu();
                break;
        }
    }

    // listener for sliding menu
    @Override
    public void onClosed() {
        // Runs the pending holder switch 100 ms after the menu has closed, then drops it so a
        // later close does not repeat it.
        if (mUpdateRunable != null) {
            mRightMenuLv.postDelayed(mUpdateRunable, 100);
            mUpdateRunable = null;
        }

        StatusBarColorUtils.setMainActivityStatusBarColorTORed(MainTabActivity.this);
    }

    @Override
    public void onOpened() {
        StatusBarColorUtils.setMainActivityStatusBarColorTOGray(MainTabActivity.this);
    }

    private BroadcastReceiver newReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_tab_new".equals(action)) {// 通知未读消息数
                resetUnreadMark();
            } else if ("action_sms_new".equals(action)) {
                resetUnreadMark();
                if (settingFragment != null && mCurrentHolder != null) {
                    settingFragment.onUpdate(mCurrentHolder);
                }
            } else if ("com.brasavel.capsule.REFRESH_DEVICE_LIST".equals(action)) {//刷新令牌
                SWHttpApi.getHolderList(MainTabActivity.this, currentUser.getId());
            } else if ("refresh_holder".equals(action)) {
                List<HolderBean> deviceList = DBAdapter.getHolders(context);
                mRightMenuAdapter.updateList(deviceList);
                // The current holder is looked up again to pick up changed fields; if it was
                // removed, the stored current holder is used.
                HolderBean newCurHolder = mCurrentHolder != null
                        ? DBAdapter.getHolderById(context, mCurrentHolder.getHolderId()) : null;
                if (newCurHolder == null) {
                    newCurHolder = DBAdapter.getCurrentHolder(context);
                }
                setCurrentHolder(newCurHolder);
            } else if ("refresh_position".equals(action)) {
                HolderBean currectHolder = (HolderBean) intent.getSerializableExtra("current_holder");
                if (mainFragment != null && currectHolder != null) {
                    mainFragment.getLocation(currectHolder.getDevicetype(), currectHolder.getHolderId());
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_position");
        intentFilter.addAction("refresh_record");
        intentFilter.addAction("refresh_holder");
        intentFilter.addAction("com.brasavel.capsule.REFRESH_DEVICE_LIST");
        intentFilter.addAction("action_tab_new");
        intentFilter.addAction("action_sms_new");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newReceiver, intentFilter);
        }
    }

    private void resetUnreadMark() {
        if (mCurrentHolder != null) {
            boolean isLocNew = NotificationCenter.isTabNew(MainTabActivity.this,
                    2, mCurrentHolder.getHolderId());
            boolean isMsgNew = (DBAdapter.countAllPushData(MainTabActivity.this, mCurrentHolder.getHolderId()) > 0) ||
                    NotificationCenter.isTabNew(MainTabActivity.this,
                            1, mCurrentHolder.getHolderId());
            ivUnreadChatMsg.setVisibility(isLocNew ? View.VISIBLE : View.GONE);
            ivUnreadSysMsg.setVisibility(View.GONE);
        }
        List<HolderBean> deviceList = DBAdapter.getHolders(this);
        boolean needRed = false;
        if (deviceList != null && !deviceList.isEmpty()) {
            for (HolderBean holder : deviceList) {
                // Only holders other than the current one count toward the red dot on the menu
                // button; the loop stops at the first holder with anything unread.
                if (mCurrentHolder != null && holder.getHolderId() != mCurrentHolder.getHolderId()) {
                    boolean isLocNew = NotificationCenter.isTabNew(MainTabActivity.this,
                            2, holder.getHolderId());
                    boolean isLocNew2 = NotificationCenter.getShortMessageUnRedFlag(57,
                            holder.getHolderId());
                    boolean isMsgNew = (DBAdapter.countAllPushData(MainTabActivity.this, holder.getHolderId()) > 0) ||
                            NotificationCenter.isTabNew(MainTabActivity.this,
                                    1, holder.getHolderId());
                    needRed = (isLocNew || isLocNew2 || isMsgNew);
                    if (needRed) break;
                }
            }
        }
        mUnreadFlag.setVisibility(needRed ? View.VISIBLE : View.GONE);
        boolean hasChat = false;
        boolean hasMessage = true;
        if (mCurrentHolder != null) {
            hasChat = App.hasChat(mCurrentHolder.getDevicetype());
            hasMessage = App.hasMsg(mCurrentHolder.getDevicetype());
        }
        if (!hasChat && mCurrentHolder != null) {
            findViewById(R.id.rbChat).setVisibility(View.GONE);
            findViewById(R.id.ivUnreadChatMsg).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rbChat).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.rbMsg).setVisibility(View.GONE);
    }

    private long lastBackKeyDownTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second Back press within 2000 ms finishes the activity; otherwise only a hint is
            // shown. Returning false leaves the key to the default handling.
            if ( System.currentTimeMillis() - lastBackKeyDownTime > 2000) {
                lastBackKeyDownTime = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.exit_program), Toast.LENGTH_SHORT).show();
            } else {
                // The timestamp is reset so that a third quick press starts over.
                lastBackKeyDownTime = 0;
                finish();
            }

        }
        return false;
    }

    private class RightMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<HolderBean> mHolderList;

        public void updateList(List<HolderBean> mHolderList) {
            this.mHolderList = mHolderList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row is always reported for the "add" entry at position 0; with a null list
            // the count is 1, which handleStartIntent treats as "no holders loaded yet".
            return mHolderList != null ? mHolderList.size() + 1 : 1;
        }

        @Override
        public HolderBean getItem(int position) {
            // Position 0 is the "add" row and has no item; holder rows are shifted by one, so
            // position 3 reads mHolderList index 2.
            return position == 0 ? null : mHolderList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.listitem_rightmenu, null);
                holder.nameTv = (TextView) convertView
                        .findViewById(R.id.frag_rightmenu_tv_name);
                holder.iconIv = (ImageView) convertView
                        .findViewById(R.id.frag_rightmenu_img_head);
                holder.iconAdd = (ImageView) convertView
                        .findViewById(R.id.frag_rightmenu_img_add);
                holder.ivIsread = (ImageView) convertView
                        .findViewById(R.id.iv_isread);
                holder.rlImage = (RelativeLayout) convertView.findViewById(R.id.rl_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position != 0) {
                holder.iconAdd.setVisibility(View.GONE);
                holder.iconIv.setVisibility(View.VISIBLE);
                HolderBean record = getItem(position);
                holder.nameTv.setText(record.getHolderName());

                String imgUrl = record != null ? record.getFullAvatar() : "";
                int defResId = record != null ? (record.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl)
                        : R.drawable.avatar_2_def;

                GlideUtil.showImage(MainTabActivity.this, imgUrl, holder.iconIv, defResId);
                if (mCurrentHolder != null && record.getHolderId() == mCurrentHolder.getHolderId()) {
                    holder.rlImage.setBackgroundResource(R.drawable.listitem_choice_bg);
                } else {
                    holder.rlImage.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                // Despite the name, true here means the holder has unread push data, messages,
                // chat or flag 57, so the unread dot is shown.
                boolean isRead = (DBAdapter.countAllPushData(MainTabActivity.this, record.getHolderId()) > 0) ||
                        NotificationCenter.isTabNew(MainTabActivity.this,
                                1, record.getHolderId()) ||
                        NotificationCenter.isTabNew(MainTabActivity.this, 2, record.getHolderId()) ||
                        NotificationCenter.getShortMessageUnRedFlag(57, record.getHolderId());
                if (isRead) {
                    holder.ivIsread.setVisibility(View.VISIBLE);
                } else {
                    holder.ivIsread.setVisibility(View.GONE);
                }

            } else {
                holder.iconAdd.setVisibility(View.VISIBLE);
                holder.ivIsread.setVisibility(View.GONE);
                holder.iconIv.setVisibility(View.GONE);
                holder.nameTv.setText(R.string.add_capsule);
                holder.rlImage.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // The ListView has a 50dp header at position 0, so subtracting one maps the click to
            // adapter positions: 0 is the "add" row, 1 and up are holders. The header itself gives
            // -1 and does nothing.
            final int holder_position = position - 1;
            if (holder_position == 0) {
                startAddAct();
            } else {
                if (holder_position > 0) {
                    // Uses the adapter position, not the raw list position, so item 1 maps to
                    // mHolderList index 0 through getItem's own minus one.
                    final HolderBean itemHolderBean = getItem(holder_position);
                    mUpdateRunable = null;

                    // Switching is deferred: the runnable runs only after the menu finishes
                    // closing (see onClosed), and only when a different holder was picked, so
                    // re-picking the current one just closes the menu.
                    if (mCurrentHolder != null && itemHolderBean != null && mCurrentHolder.getHolderId() != itemHolderBean.getHolderId()) {
                        mUpdateRunable = () -> {
                            setCurrentHolder(itemHolderBean);
                            resetUnreadMark();
                        } ;
                    }

                    showContent();
                }
            }
        }

        private class ViewHolder {
            TextView nameTv;
            ImageView iconIv;
            ImageView iconAdd;
            RelativeLayout rlImage;
            ImageView ivIsread;
        }

    }

    public boolean isChatFragmentVisibale() {
        if (chatFragment != null && chatFragment.isViewInitiated() && chatFragment.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    public void setTabVisibility(int visibility) {
        mRadioGroup.setVisibility(visibility);
    }

    /**
     * The token is sent only when a user id other than 0 exists; the version name stays null if
     * the package lookup fails.
     */
    private void postFCMToken() {

        try {
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        User user = App.getUser(MainTabActivity.this);
        if ((refreshedToken != null) && (user != null) && (user.getId() != 0)) {
            SWHttpApi.postFCMRegistId(MainTabActivity.this, user.getId(),
                    getPackageName(), refreshedToken, 0, mAppVersion, 1,
                    "Android_" + Build.VERSION.RELEASE, "Brand_" + Build.BRAND + Build.BOARD);
        }
    }
}
