/*
 * Lists a holder's security zones and lets admins add, edit and delete them. onResume fetches the
 * list through SWHttpApi each time the screen shows, so returning from SecurityZoneSetActivity
 * reloads it. onApiResult feeds the result to the inner adapter, which also switches between the
 * list and the empty view. For admins, a swipe menu opens a cached delete dialog whose confirm
 * button sends the delete, and the DELETE_SECURITY_ZONE result triggers another fetch. The swipe
 * and tap handlers share the chosen zone through currentSelectedItem, which the dialog reads when
 * confirmed.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.List;
import java.util.Locale;

/**
 * @Description: 显示安全区域列表
 */
public class SecurityZoneListActivity extends BaseActivity implements View.OnClickListener {

    private HolderBean           currentHolder;
    private User                 currentUser;
    private SecurityZoneListAdapter       mAdapter;
    @ViewInject(R.id.listView)
    private SwipeMenuListView mListView;
    @ViewInject(R.id.noDataLayout)
    private View                          noDataLayout;
    @ViewInject(R.id.tvNoData)
    private TextView                      tvNoData;

    /**
     * Kept so the inner adapter, the swipe creator and the dialog can pass the activity to helpers
     * and API calls.
     */
    private SecurityZoneListActivity act;
    private DeleteSaveRegionDialog       deleteSaveDialog;

    /**
     * Set by both the swipe-menu handler and the item tap before anything acts on it; the delete
     * dialog reads it when its confirm button is pressed.
     */
    private SecurityZoneBean currentSelectedItem;
    private int                           currentSeletedItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // Without a user the app goes back to login. The return skips setContentView and
        // injection, so no view field is touched afterwards.
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }

        // Only admins get the header's add image; other users see a plain title bar.
        if (currentHolder.isAdmin()) {
            setContentViewWithRightImg(R.layout.act_setting_list, R.string.security_setting,
                    R.drawable.bg_add_security_zone, this, true);
        } else {
            setContentView(R.layout.act_setting_list, R.string.security_setting, true);
        }
        ViewUtils.inject(this);

        mAdapter = new SecurityZoneListAdapter(this);
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#999999")));
                // set item width
                deleteItem.setWidth(CommonUtils.dip2px(act, 90));
                // set item title
                deleteItem.setTitle(R.string.sos_number_delete);
                // set item title fontsize
                deleteItem.setTitleSize(20);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addRightMenuItem(deleteItem);
            }
        };
        mListView.setAdapter(mAdapter);
        // Swipe-to-delete and tap-to-edit are wired only for admins, so for other users the list
        // is read-only.
        if (currentHolder.isAdmin()) {
            // set creator
            mListView.setMenuCreator(creator);
            // listener item click event
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean isRightView, SwipeMenu menu, SwipeMenuItem item) {
                    // getItem returns null when the list is null or the position is past its end,
                    // and in that case no dialog opens.
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSeletedItemPosition = position;
                        showDeleteDialog();
                    }
                    return false;
                }
            });
            // The adapter also serves as the item-click listener; see its onItemClick.
            mListView.setOnItemClickListener(mAdapter);
        }
        tvNoData.setText(getString(R.string.secourity_add_null));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                Intent intent = new Intent();
                intent.setClass(this, SecurityZoneSetActivity.class);
                intent.putExtra("holder", currentHolder);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means the list also refreshes after returning
        // from the add or edit screen.
        getListData();
    }

    /**
     * Shows the loading dialog; onApiResult dismisses it on either outcome before handling the
     * result.
     */
    public void getListData() {
        ProgressHUD.showProgress(this, R.string.loading);
        SWHttpApi.getSecurityZone(this, currentHolder.getHolderId(), currentUser.getId());
    }

    @Override
    public void onApiResult(boolean succeed, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (succeed) {
            ProgressHUD.dismissProgress(this);
            switch (api) {
                case GET_SECURITY_ZONE:
                    // The result object is cast without a check to a list of zones.
                    List<SecurityZoneBean> list = (List<SecurityZoneBean>) result.getObject();
                    // The add button is hidden once five zones exist or for a non-admin. With four
                    // zones an admin still sees it; with five it stays hidden until one is
                    // deleted.
                    if (list.size() == 5 || !currentHolder.isAdmin()) {
                        mRightView.setVisibility(View.GONE);
                    } else {
                        mRightView.setVisibility(View.VISIBLE);
                    }
                    mAdapter.updateList(list);
                    break;
                // A successful delete does not edit the adapter directly; it refetches the full
                // list, which shows the loading dialog again.
                case DELETE_SECURITY_ZONE:
                    getListData();
                    break;
                default:
                    break;
            }
        } else {
            // Failures show the server's message when a ReturnBean came back, and a generic
            // network error otherwise; the list keeps its previous contents.
            if (result != null) {
                ProgressHUD.dismissProgress(this, false, result.getMessage());
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
            }
        }
    }

    /**
     * Holds the last fetched list by reference and renders one row per zone. Before the first
     * result the list is null and the count is 0.
     */
    private class SecurityZoneListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<SecurityZoneBean> list;
        private Context context;

        public SecurityZoneListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replacing the list and notifying also updates the empty-state views through the override
         * below.
         */
        public void updateList(List<SecurityZoneBean> newList) {
            this.list = newList;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        /**
         * Every data change rechecks the count. Zero rows hides the list and shows noDataLayout
         * with the text set in onCreate; any other count does the reverse.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public SecurityZoneBean getItem(int position) {
            return list != null && position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are inflated once and then recycled, with their ViewHolder kept in the view's
            // tag, so only the texts and the image change for each position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_security_zone, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.security_item_address_name);
                viewHolder.address = (TextView) convertView.findViewById(R.id.security_item_address_detail);
                viewHolder.radius = (TextView) convertView.findViewById(R.id.security_item_radius);
                viewHolder.head = (ImageView) convertView.findViewById(R.id.security_user_head_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            SecurityZoneBean info = getItem(position);
            viewHolder.name.setText(info.getRailName());
            viewHolder.address.setText(info.getAddress());
            // The radius is printed with the mile string appended and no space, so radius 500
            // gives "500" followed by that string.
            viewHolder.radius.setText(String.format(Locale.getDefault(), "%d%s", info.getRadius(),
                    context.getString(R.string.mile)));
            // A zone whose isHome check is true for this context gets the first icon; every other
            // zone gets the second.
            viewHolder.head.setImageResource(info.isHome(context) ?
                    R.drawable.icon_sec_zone_1 : R.drawable.icon_sec_zone_2);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            currentSelectedItem = getItem(position);
            if (currentSelectedItem != null) {
                currentSeletedItemPosition = position;
                // Coordinates are scaled by a million and truncated to int, so any value smaller
                // in magnitude than 0.000001 becomes 0. For example, latitude 0.0000004 gives 0.4
                // and then 0.
                int lo = (int) (currentSelectedItem.getLongitude() * 1E6);
                int la = (int) (currentSelectedItem.getLatitude() * 1E6);
                // If either scaled coordinate is 0, the zone is treated as having no location: a
                // toast is shown and the edit screen is not opened.
                if (lo == 0 || la == 0) {
                    ToastUtil.show(act, getResources().getString(R.string.coordinate_info));
                    return;
                }
                // Passing both the holder and the zone opens SecurityZoneSetActivity for editing,
                // while the header button passes only the holder to add a new zone.
                Intent intent = new Intent(SecurityZoneListActivity.this, SecurityZoneSetActivity.class);
                intent.putExtra("holder", currentHolder);
                intent.putExtra("zone", currentSelectedItem);
                startActivity(intent);
            }
        }

        class ViewHolder {
            TextView  name;
            TextView  address;
            TextView  radius;
            ImageView head;
        }

    }

    /**
     * Confirmation dialog for deleting currentSelectedItem. It is built once and reused, so it
     * reads the selection at click time instead of keeping its own copy.
     */
    private class DeleteSaveRegionDialog extends Dialog implements View.OnClickListener {

        public DeleteSaveRegionDialog(Context context) {
            super(context, R.style.SW_Dialog);
            setContentView(R.layout.dialog_delete_security_region);
            findViewById(R.id.btn_alert_left).setOnClickListener(this);
            findViewById(R.id.btn_alert_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_alert_left:
                    dismiss();
                    break;
                // The dialog closes right after the request is sent. The outcome arrives in
                // onApiResult, where success triggers a refetch and failure shows a message.
                case R.id.btn_alert_right:
                    ProgressHUD.showProgress(act, R.string.loading);
                    SWHttpApi.delSecurityZone(act, currentHolder.getHolderId(), currentUser.getId(),
                            currentSelectedItem.getBarrierId());
                    dismiss();
                    break;
            }
        }

    }

    /**
     * Called from the swipe menu; the null check repeats the caller's guard.
     */
    private void showDeleteDialog() {
        if (currentSelectedItem == null) {
            return;
        }
        // The dialog is created on first use and cached in deleteSaveDialog, so later calls only
        // show it again. Touching outside it closes it.
        if (deleteSaveDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.softupdate_progress, null);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
            progressBar.setVisibility(View.GONE);
            deleteSaveDialog = new DeleteSaveRegionDialog(act);
            deleteSaveDialog.setCanceledOnTouchOutside(true);
        }
        deleteSaveDialog.show();
    }

}
