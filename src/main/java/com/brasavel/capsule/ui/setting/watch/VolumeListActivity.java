/*
 * Shows a holder's scheduled volume entries, loads them from the server and, for an admin holder,
 * lets the user add, edit and delete them. Network calls go through SWHttpApi with this activity
 * as the callback, and each outcome arrives in onApiResult keyed by its ApiEnum type. Adding and
 * editing both open WatchVolumeSettingActivity, and its result decides between a create request
 * and an update request. Deleting and updating both rely on currentSelectedItem and
 * currentSeletedItemPosition, which a swipe-menu press or the adapter's row-click callback sets
 * beforehand. notifyDataSetChanged keeps the empty view, the list and the adapter in step with
 * mList.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VolumeListActivity extends BaseActivity implements View.OnClickListener, VolumeAdapter.deliverClickPostion {
    @ViewInject(R.id.listView)
    private SwipeMenuListView mListView;
    @ViewInject(R.id.noDataLayout)
    private View              noDataLayout;
    @ViewInject(R.id.tvNoData)
    private TextView          tvNoData;

    private VolumeAdapter      mAdapter;
    /**
     * Starts empty so the adapter built in initListView has a list before the first load; a
     * successful load replaces this reference.
     */
    private List<VolumeInfoBean> mList   = new ArrayList<>();
    private HolderBean currentHolder;
    private long holderId;
    private long memberId;

    private VolumeListActivity     act;
    private User               currentUser;

    private CustomAlertDialog  deleteDialog;

    /**
     * Set by a swipe-menu press or by setPostion, and cleared after a successful delete or update.
     */
    private VolumeInfoBean currentSelectedItem;
    private int                currentSeletedItemPosition;

    /**
     * Once the list holds this many entries, the add button is hidden.
     */
    private int MAX_LIST_NUMBER = 5;

    public static final String   VolumList        = "volume_list";

    /**
     * Matches the request code the adapter uses when it opens the editor; onActivityResult checks
     * only the result code.
     */
    public static final int     REQUEST_CODE    = 101;

    /**
     * The result code the editor must return for onActivityResult to send a save.
     */
    public static final int     RESULT_CODE     = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        // A missing user sends the app to login and a missing holder just closes the screen; both
        // return before any view is set up.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        memberId = currentUser.getId();
        holderId = currentHolder.getHolderId();
        // Only admins get the title-bar add button, which onClick handles.
        if (currentHolder.isAdmin()) {
            setContentViewWithRightImg(R.layout.act_setting_list, R.string.volume, R.drawable.bg_add_security_zone, this, true);
        } else {
            setContentView(R.layout.act_setting_list, R.string.volume, true);
        }
        // Injection must run after the content view is set, because the @ViewInject fields are
        // looked up in it.
        ViewUtils.inject(this);
        getVolumeListData();
        initListView();
        initDialog();
        tvNoData.setText(getString(R.string.no_volume_list));
    }
    private void getVolumeListData() {
        // The reply arrives in onApiResult as GET_VOLUME_LIST, which replaces mList.
        SWHttpApi.holderVolumeGet(this, holderId);
        ProgressHUD.showProgress(this, R.string.volume_getlist);
    }
    private void initListView() {
        mAdapter = new VolumeAdapter(mList, this, currentHolder, currentUser,this);
        mListView.setAdapter(mAdapter);
        // Non-admins get neither the swipe delete menu nor row clicks, so they can neither delete
        // entries nor open the editor.
        if (currentHolder.isAdmin()) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.parseColor("#999999")));
                    deleteItem.setWidth(CommonUtils.dip2px(act, 90.0f));
                    deleteItem.setTitle(R.string.sos_number_delete);
                    deleteItem.setTitleSize(20);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addRightMenuItem(deleteItem);
                }
            };
            mListView.setMenuCreator(creator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean isRightInvoke, SwipeMenu menu, SwipeMenuItem item) {
                    // Only stores the selection and asks for confirmation; the delete request is
                    // sent from the dialog's right button.
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSeletedItemPosition = position;
                        deleteDialog.show();
                    }
                    return false;
                }
            });
            mListView.setOnItemClickListener(mAdapter);
        }
    }
    private void initDialog() {
        deleteDialog = new CustomAlertDialog(this) {
            @Override
            public void onRightBtnClick() {
                deleteDialog.dismiss();
                // Guards against a dialog press when no entry is selected.
                if (currentSelectedItem == null) {
                    return;
                }
                SWHttpApi.holderVolumeDelete(act, memberId, holderId, currentSelectedItem.getVolumeId());
                ProgressHUD.showProgress(act, R.string.zzsc);
            }
        };
        deleteDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel).setRightBtnText(R.string.sos_number_delete);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_left:
                finish();
                break;
            case R.id.act_abs_btn_right:
                Intent intent = new Intent(this, WatchVolumeSettingActivity.class);
                // A volume id of -1 marks a new entry, which onActivityResult turns into a create
                // request; the new entry starts with no repeat days and enabled.
                VolumeInfoBean holder = new VolumeInfoBean();
                holder.setVolumeId(-1);
                holder.setRepeatExpression("0000000");
                holder.setStatus(true);
                intent.putExtra("holder_volume", holder);
                intent.putExtra("volume_list", (Serializable) mList);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so any call that returns RESULT_CODE with a holder_volume
        // extra triggers a save.
        if (resultCode == RESULT_CODE) {
            VolumeInfoBean selectedHolder = (VolumeInfoBean) data.getSerializableExtra("holder_volume");
            if (selectedHolder.getVolumeId() == -1) {
                SWHttpApi.createHolderVolume(this, memberId, holderId, selectedHolder);
            } else {
                SWHttpApi.updateHolderVolume(this, memberId, holderId, selectedHolder);
            }
            ProgressHUD.showProgress(this, R.string.sos_seting);
        }
    }
    @Override
    public void onApiResult(boolean success, String statusCode, ApiEnum type, ReturnBean<?> result, Object data) {
        // Replies that arrive after the screen is closing, or while no holder id is set, are
        // dropped.
        if (isFinishing() || holderId == 0) {
            return;
        }
        if (success) {
            switch (type) {
                case GET_VOLUME_LIST:
                    // The list reference changes here, which is why notifyDataSetChanged hands
                    // mList to the adapter again.
                    mList = (List<VolumeInfoBean>) result.getObject();
                    setAddIconVisibility();
                    ProgressHUD.dismissProgress(this);
                    notifyDataSetChanged();
                    break;
                case ADD_VOLUME:
                    // A created entry is not inserted locally; the whole list is reloaded, which
                    // also refreshes the add button.
                    getVolumeListData();
                    break;
                case UPDATE_VOLUME:
                    // The edited entry comes back in data, not in result.
                    VolumeInfoBean holderVolumeBean = (VolumeInfoBean) data;
                    if (currentSelectedItem != null) {
                        // The old entry is removed at the stored position and the returned one is
                        // appended, so an edited entry moves to the end: editing index 1 of [A, B,
                        // C] gives [A, C, B'].
                        mList.remove(currentSeletedItemPosition);
                        currentSelectedItem = null;
                        currentSeletedItemPosition = -1;
                    }
                    mList.add(holderVolumeBean);
                    notifyDataSetChanged();
                    ProgressHUD.dismissProgress(this);
                    break;
                case DELETE_VOLUME:
                    if (currentSelectedItem != null) {
                        // Removes the entry at the position saved when the swipe menu was pressed;
                        // the add button reappears once the count drops below MAX_LIST_NUMBER.
                        mList.remove(currentSeletedItemPosition);
                        currentSelectedItem = null;
                        currentSeletedItemPosition = -1;
                    }
                    setAddIconVisibility();
                    ProgressHUD.dismissProgress(this);
                    notifyDataSetChanged();
                    break;
            }
        } else {
            ProgressHUD.dismissProgress(this);
            // Of all the failures, only a failed load with no result hides the add button.
            if (ApiEnum.GET_VOLUME_LIST == type) {
                if (result != null) {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                } else {
                    mRightView.setVisibility(View.INVISIBLE);
                    ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                }
            } else if (ApiEnum.ADD_VOLUME == type || ApiEnum.UPDATE_VOLUME == type) {
                // Error code 40104 is shown as a volume conflict. A missing result is shown as a
                // network error.
                if (result == null) {
                    ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                } else if("40104".equals(result.getCode())) {
                    ProgressHUD.dismissProgress(this, false, R.string.volume_conflict);
                } else {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                }

            } else {
                // Any other failure, such as a delete, shows the raw status code.
                ToastUtil.show(this, statusCode);
            }
        }
    }
    private void notifyDataSetChanged() {
        // An empty list swaps the list view for the no-data layout.
        if (mList.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        // Passes mList again because a load may have replaced the reference.
        mAdapter.setDataList(mList);
        mAdapter.notifyDataSetChanged();
    }
    private void setAddIconVisibility() {
        // With MAX_LIST_NUMBER at 5, four entries keep the button visible and five hide it.
        if (mList.size() < MAX_LIST_NUMBER) {
            mRightView.setVisibility(View.VISIBLE);
        } else {
            mRightView.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void setPostion( int postion) {
        currentSeletedItemPosition=postion;
        currentSelectedItem=mList.get(postion);
    }
}
