/*
 * Builds the settings tab for the selected holder: a header with avatar and name, a column of
 * fixed setting rows, and a non-scrolling three-column grid of feature menus. The holder arrives
 * through the fragment arguments and can be replaced through onUpdate. fetchData then redraws the
 * header and calls updateMenu, which rebuilds the menu list from the holder's device type and
 * admin flag and installs a fresh MenuAdapter. MenuAdapter draws each MenuItem and makes it the
 * cell's click listener, and MenuItem.onClick opens the target activity with the holder, user and
 * holder id as extras. Holder-specific actions first go through checkHolderNull, which sends the
 * user to AddCapsuleActivity when no holder is set.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderQRActivity;
import com.brasavel.capsule.ui.setting.watch.KidShortMessageActivity;
import com.brasavel.capsule.ui.setting.watch.ModifyHolderBaseInfoActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSettingActivity;
import com.brasavel.capsule.ui.setting.watch.shutdownActivity;
import com.brasavel.utils.CommonRecyclerAdapter;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ViewHolder;
import com.brasavel.widget.DividerGridItemDecoration;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.textview.SuperTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingFrag extends BaseFragment implements MainTabActivity.UpdateAble, View.OnClickListener {
    public static final int ADD_REQUEST_CODE = 2;
    private static final String TAG = SettingFrag.class.getSimpleName();
    @ViewInject(R.id.gvMenus)
    private RecyclerView gvMenus;
    private MenuAdapter mMenuAdapter;
    /**
     * Backing list shared by every MenuAdapter this fragment creates. updateMenu clears it and
     * refills it in place before wrapping it in a new adapter.
     */
    private List<MenuItem> mItemList = new ArrayList<>();
    private View mRootView;
    @ViewInject(R.id.ivHolderAvatar)
    private CircleImageView holderAvatar;
    @ViewInject(R.id.stvWatchSetting)
    private SuperTextView stvWatchSetting;
    @ViewInject(R.id.tvHolderNickname)
    private TextView tvHolderNickname;
    private Context mContext;
    /**
     * May be null when no holder has been selected. The header, the menu and the click handlers
     * each have a separate branch for that case.
     */
    private HolderBean currentHolder;
    private User currentUser;

    @Override
    public int getTitleRes() {
        return R.string.Setting;
    }

    /**
     * Before onCreateView has run this only stores the holder, because fetchData skips drawing
     * until the views are injected.
     */
    @Override
    public void onUpdate(HolderBean holder) {
        currentHolder = holder;
        fetchData();
    }

    /**
     * Puts only the holder into the arguments, and onCreate reads it back under the same
     * "current_holder" key.
     */
    public static SettingFrag newInstance(HolderBean currentHolder) {

        SettingFrag frag = new SettingFrag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_holder", currentHolder);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        // Read under "current_user". It is null when the arguments hold no such entry, and it is
        // only forwarded as an extra to the screens opened from here.
        currentUser =(User) bundle.getSerializable("current_user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_setting, container, false);
        ViewUtils.inject(this, mRootView);
        // The grid starts empty. updateMenu later fills the list and swaps in a new adapter.
        mMenuAdapter = new MenuAdapter(mContext, R.layout.griditem_set_frag_menu, mItemList);
        // Three columns, which the padding arithmetic in updateMenu depends on.
        gvMenus.setLayoutManager(new MyGridLayoutManager(mContext,3));
        gvMenus.setAdapter(mMenuAdapter);
        gvMenus.addItemDecoration(new DividerGridItemDecoration(mContext, false, false));
        return mRootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void fetchData() {
        // The nickname view is injected in onCreateView, so a null value means the view hierarchy
        // does not exist yet and there is nothing to draw.
        if (tvHolderNickname != null) {
            setViewContent();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the root view from whatever container it was added to before the base class
        // tears the view down.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        super.onDestroyView();
    }

    private void setViewContent() {
        // These defaults cover the no-holder case: an empty avatar URL and name, the generic
        // default avatar, and a hidden watch-setting row.
        String head = "";
        String name = "";
        int defALLDrawable = R.drawable.avatar_def;
        boolean showSetting = false;

        if (currentHolder != null) {
            head = currentHolder.getFullAvatar();
            name = currentHolder.getHolderName();
            showSetting = currentHolder.isAdmin();
        }
        if (currentHolder != null) {
            // Chooses the default drawable passed to GlideUtil: a neutral one when sex is unknown,
            // otherwise the boy or girl variant according to isBoy.
            defALLDrawable = (currentHolder.getSex() == null) ? R.drawable.avatar_1_def : currentHolder.isBoy() ? R.drawable.avatar_1_holder_boy
                    : R.drawable.avatar_1_holder_girl;
        }

        GlideUtil.showImage(mContext, head, holderAvatar, defALLDrawable);
        tvHolderNickname.setText(name);
        // The menu is rebuilt on every header refresh, so it always matches the holder just shown.
        updateMenu(currentHolder);
        // Android devices expose their settings through the menu grid instead
        stvWatchSetting.setVisibility(showSetting == true && !(currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Grid manager with both scroll directions disabled, so the menu grid never scrolls by itself
     * and keeps its three fixed columns.
     */
    static class MyGridLayoutManager extends GridLayoutManager {
        public MyGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }
    }

    @Override
    @OnClick({R.id.set_frag_base_info, R.id.stvWatchSetting, R.id.stvAddWatch, R.id.stvAboutWatch,
            R.id.stvMyinfoSetting, R.id.stvSysSetting})
    public void onClick(View v) {
        Intent intent = null;
        // Entries that act on a specific holder go through checkHolderNull first. Adding a
        // capsule, personal info and system settings open without a holder.
        switch (v.getId()) {
            case R.id.set_frag_base_info:
                if (checkHolderNull()) return;
                intent = new Intent(mContext, ModifyHolderBaseInfoActivity.class);
                intent.putExtra("current_holder", currentHolder);
                startActivity(intent);
                break;
            case R.id.stvAboutWatch:
            	if (checkHolderNull()) return;
                intent = new Intent(mContext, HolderQRActivity.class);
                intent.putExtra("current_holder", currentHolder);
                // The QR and watch-setting screens also receive the user, while the base-info
                // screen receives only the holder.
                intent.putExtra("current_user", currentUser);
                startActivity(intent);
                break;
            case R.id.stvAddWatch:
                intent = new Intent(mContext, AddCapsuleActivity.class);
                startActivity(intent);
                break;
            case R.id.stvWatchSetting:
            	if (checkHolderNull()) return;
            	intent = new Intent(mContext, WatchSettingActivity.class);
            	intent.putExtra("current_holder", currentHolder);
            	intent.putExtra("current_user", currentUser);
            	startActivity(intent);
            	break;
            case R.id.stvMyinfoSetting:
                intent = new Intent(mContext, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.stvSysSetting:
                intent = new Intent(mContext, SystemSettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true after redirecting to AddCapsuleActivity when there is no holder, so callers can
     * simply return. Otherwise it returns false and does nothing.
     */
    private boolean checkHolderNull() {
        if (currentHolder == null) {
            Intent intent = new Intent(getActivity(), AddCapsuleActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds mItemList from scratch. With a holder, family members and location history are
     * always listed. The alarm entry needs both App.hasAlarm for the device type and admin rights,
     * and the six Android-only entries need admin rights on an Android device. Without a holder,
     * five entries are listed with no target, so tapping one only reaches checkHolderNull and
     * opens AddCapsuleActivity.
     */
    public void updateMenu(HolderBean holder) {
        mItemList.clear();
        if (holder != null) {
            String DeviceType = holder.getDevicetype();
            mItemList.add(new MenuItem(getString(R.string.family_members), MenuType.Family,
                    FollowMember4Gen2Activity.class));
            mItemList.add(new MenuItem(getString(R.string.set_frag_his_location), MenuType.History,
                    HistoryLocActivity.class));
            if (App.hasAlarm(DeviceType)) {
                if (currentHolder.isAdmin()) {
                    mItemList.add(new MenuItem(getString(R.string.clock_setting), MenuType.Alarm,
                            ClockListActivity.class));
                }
            }
            if (currentHolder.isAdmin() && App.isAndroidDevice(currentHolder.getDevicetype())) {
                mItemList.add(new MenuItem(getString(R.string.watch_friend), MenuType.Friends, WatchFriendActivity.class));
                mItemList.add(new MenuItem(getString(R.string.disbale_when_in_class), MenuType.ClassMode,
                        WatchSetTimeRangeActivity.class));
                // The call-limit entry reuses WatchSettingActivity, the same screen the header row
                // opens for non-Android devices.
                mItemList.add(new MenuItem(getString(R.string.call_limit), MenuType.WhiteList, WatchSettingActivity.class));
                mItemList.add(new MenuItem(getString(R.string.forbid_video), MenuType.ForbidVideo, ForbidVideoActivity.class));
                mItemList.add(new MenuItem(getString(R.string.sms_inbox), MenuType.ShortMessage, KidShortMessageActivity.class));
                mItemList.add(new MenuItem(getString(R.string.shutdown_menue), MenuType.Shutdown, shutdownActivity.class));
            }
        } else {
            mItemList.add(new MenuItem(getString(R.string.family_members), MenuType.Family));
            mItemList.add(new MenuItem(getString(R.string.set_frag_his_location), MenuType.History));
            mItemList.add(new MenuItem(getString(R.string.watch_friend), MenuType.Friends));
            mItemList.add(new MenuItem(getString(R.string.clock_setting), MenuType.Alarm));
            mItemList.add(new MenuItem(getString(R.string.disbale_when_in_class), MenuType.ClassMode));
        }
        // Pad the last row of the 3-column grid with empty cells
        if (mItemList.size() > 0 && mItemList.size() % 3 != 0) {
            // Example: seven entries give 7 % 3 = 1, so two blank None cells are added for a total
            // of nine. Six entries need no padding, and an empty list stays empty.
            int l = mItemList.size() % 3;
            for (int i = 0; i < 3 - l; i++) {
                mItemList.add(new MenuItem("", MenuType.None));
            }
        }
        // A new adapter is installed over the same list each time rather than notifying the old
        // one.
        mMenuAdapter = new MenuAdapter(mContext, R.layout.griditem_set_frag_menu, mItemList);
        gvMenus.setAdapter(mMenuAdapter);
    }

    /**
     * Identifies the kind of each menu entry. MenuAdapter switches on it to choose the icon, and
     * MenuItem.onClick compares it with the view tag. An int is stored alongside each constant and
     * read through getValue.
     */
    enum MenuType {
        Security(0), Family(1), History(2), Contacts(3), Tracking(4), Alarm(5),
        Friends(6), Care(7), ClassMode(8), Volume(9), WiFi(10), Shutdown(11), WhiteList(12),ForbidVideo(13),ShortMessage(14),None(14);
        private int value;

        private MenuType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private class MenuAdapter extends CommonRecyclerAdapter<MenuItem> {
        public MenuAdapter(Context context, int layoutId, List<MenuItem> datas) {
            super(context, layoutId, datas);
        }

        @Override
        public void convert(ViewHolder helper, MenuItem item, int position, int viewItemType) {
            // Every cell gets its label, its MenuType as tag and the same background. Each real
            // type then shows its own icon and becomes clickable, with the item itself as the
            // listener.
            helper.setText(R.id.grid_item, item.string);
            helper.setTag(item.type);
            helper.itemView.setBackgroundResource(R.drawable.menu_family_member_items);
            switch (item.getType()) {
                case Family:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_family);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case History:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_his_location);
                  helper.itemView.setBackgroundResource(R.drawable.menu_family_member_items);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Security:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_safe_area);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Contacts:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_sos_number);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Tracking:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_location_mode);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Alarm:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_clock);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Care:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_specialtime);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case WiFi:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_wifi);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Volume:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_volume);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Friends:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_find_watch);
                  helper.itemView.setBackgroundResource(R.drawable.menu_family_member_items);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case ClassMode:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_frag_class);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case Shutdown:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_switch_on);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case WhiteList:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.icon_set_call_limit);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case ForbidVideo:
                  helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                  helper.setImagetSrc(R.id.grid_img,R.drawable.app_forbid_video);
                  helper.itemView.setClickable(true);
                  helper.setItemOnClickListener(item);
                  break;
                case ShortMessage:
                    helper.setViewVisibility(R.id.grid_img,View.VISIBLE);
                    helper.setImagetSrc(R.id.grid_img,R.drawable.kid_message);
                    helper.itemView.setClickable(true);
                    helper.setItemOnClickListener(item);
                    // The unread marker is set both ways on every bind, so a reused cell takes its
                    // state from NotificationCenter. The lookup uses the current holder's id.
                    if (NotificationCenter.getShortMessageUnRedFlag(57,currentHolder.getHolderId())) {
                        helper.setViewVisibility(R.id.unread_sms_imageview,View.VISIBLE);
                    }else {
                        helper.setViewVisibility(R.id.unread_sms_imageview,View.GONE);
                    }
                    break;
                default:
                  // Only None padding cells reach this branch, since every other type has its own
                  // case. The icon is made INVISIBLE rather than GONE so the cell keeps its space,
                  // and clicks are disabled.
                  helper.setViewVisibility(R.id.grid_img,View.INVISIBLE);
                  helper.itemView.setClickable(false);
                  helper.setItemOnClickListener(null);
                  break;
            }
       }
    }

    /**
     * One grid entry: a label, a MenuType, and optionally a target activity or a Runnable. The
     * adapter registers it as the cell's click listener.
     */
    public class MenuItem implements View.OnClickListener {
        private String string;
        private MenuType type;
        private Class<? extends Activity> activity;
        private Runnable runnable;
        public MenuItem(String menuString, MenuType menuType, Class<? extends Activity> activity) {
            string = menuString;
            type = menuType;
            this.activity = activity;
        }

        public MenuItem(String menuString, MenuType menuType, Runnable runnable) {
            string = menuString;
            type = menuType;
            this.runnable = runnable;
        }

        /**
         * Neither target is set, so a click on such an item does nothing beyond the holder check.
         */
        public MenuItem(String menuString, MenuType menuType) {
            string = menuString;
            type = menuType;
        }

        public MenuType getType() {
            return type;
        }

        @Override
        public void onClick(View v) {
            // The holder check comes first, so with no holder every menu tap opens
            // AddCapsuleActivity whatever the item's target is.
            if (checkHolderNull()) return;
            Context context = v.getContext();
            if (activity != null) {
                Intent intent = new Intent(context, activity);
                // WatchSetTimeRangeActivity serves two menu types, told apart by the "type" extra.
                // ClassMode gets 0 and Care gets 1, read from the MenuType that convert stored as
                // the view's tag.
                if (activity == WatchSetTimeRangeActivity.class) {
                    if ((MenuType) v.getTag() == MenuType.ClassMode) {
                        intent.putExtra("type", 0);
                    } else if ((MenuType) v.getTag() == MenuType.Care) {
                        intent.putExtra("type", 1);
                    }
                }
                // Every launched screen receives the holder, the user and the holder id as
                // separate extras.
                intent.putExtra("current_holder", currentHolder);
                intent.putExtra("current_user", currentUser);
                intent.putExtra("holderId", currentHolder.getHolderId());
                context.startActivity(intent);
            } else if (runnable != null) {
                // Runs only when no activity class was given.
                runnable.run();
            }
        }
    }
}
