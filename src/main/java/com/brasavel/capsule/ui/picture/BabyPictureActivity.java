/*
 * Shows a holder's baby pictures as a vertical list of per-day groups, fetched page by page
 * through SWHttpApi.getBabyPictureList and merged into pictureBeanList in onApiResult.
 * Pull-to-refresh and a finished delete both restart paging by resetting needClear, fromDate and
 * viewFlag, while load-more continues from the day of the last loaded group. The top-right menu
 * switches into a choose mode for either previewing the chosen pictures or deleting them. Grid
 * items record their choices in the static selectList through addSelectPicture and
 * removeFromSelectList, and resetSelectState empties it. notifyDataChanged keeps the empty-state
 * image, the list and the menu button in step with the data.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.msg.ArrowLoadViewCreator;
import com.brasavel.capsule.ui.msg.ArrowRefreshViewCreator;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MenuBabyPicture;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

/**
 * <p> 宝宝照片 </p>
 *
 */
public class BabyPictureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A returning activity that finishes with this result code makes onActivityResult reload the
     * list from the first page.
     */
    public static final int DELETE_CODE = 1002;
    @ViewInject(R.id.baby_no_picture)
    private ImageView NoPictureIv;
    private Context context;
    private User user;
    private HolderBean holderBean;
    /**
     * True when the next successful list result must replace pictureBeanList instead of appending
     * to it. It is cleared only on a successful list result, so a failed request leaves the
     * pending clear in place.
     */
    private boolean needClear;
    private BabyPictureAdapter adapter;
    @ViewInject(R.id.refresh_view)
    private LoadRecyclerView recyclerView;
    /**
     * Paging cursor: the day string of the last loaded group, sent by loadMoreData; "0" restarts
     * from the beginning.
     */
    private String fromDate = "0";
    /**
     * Stays 0 until a list result succeeds, then becomes 1; it is reset to 0 together with
     * fromDate whenever paging restarts.
     */
    private int viewFlag = 0;
    private ShareDialog dialog;
    private Typeface typeface;
    private int itemWidth;
    /**
     * Backing list shared with the adapter, so it is changed in place and followed by
     * notifyDataChanged rather than replaced.
     */
    private ArrayList<BabyPictureBean> pictureBeanList;
    private ArrayList<BabyPictureBean> mList;
    @ViewInject(R.id.button_layout)
    private RelativeLayout buttonLayout; /** 底部布局 */
    private boolean isChooseState; /** 选择模式 */
    private MenuBabyPicture menu;
    /**
     * Static so grid items can add and remove choices without a reference to the activity. It is
     * created in initData, so the static helpers below need an activity to have been created, and
     * each new activity starts a fresh list.
     */
    private static ArrayList<DayPictureBean> selectList;
    @ViewInject(R.id.ivShare)
    private ImageView ivShare;
    @ViewInject(R.id.ivDelete)
    private ImageView ivDelete;
    /**
     * Selects which action the bottom bar performs in choose mode; onClick acts only on
     * STATE_SHARE and STATE_DELETE.
     */
    enum PagerState {
        STATE_NONE(0), STATE_SHARE(1), STATE_DELETE(2);
        private int state = 0;
        PagerState(int state) {
            this.state = state;
        }
        int getState() {
            return state;
        }
    }
    private PagerState STATE = PagerState.STATE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightImg(R.layout.act_baby_picture, R.string.baby_picture_title, R.drawable.icon_menu, this, true);
        ViewUtils.inject(this);
        context = this;
        // Hidden until notifyDataChanged finds pictures and an admin holder.
        mRightImgBtn.setVisibility(View.GONE);
        initData();
        initView();
    }

    private void initData() {
        needClear = true;
        selectList = new ArrayList<>();
        pictureBeanList = new ArrayList<>();
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/date_font.ttf");
        // Width for three columns after 85dp of margins; for example, a 1080px screen at density 3
        // gives (1080 - 255) / 3 = 275px, using integer division.
        itemWidth = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPxInt(context, 85)) / 3;
    }

    private void initView() {
        buttonLayout.setVisibility(View.GONE);
        adapter = new BabyPictureAdapter(this, R.layout.listitem_picture_list, pictureBeanList,
                typeface, holderBean, user, isChooseState);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        ArrowLoadViewCreator creator = new ArrowLoadViewCreator();
        // Load and refresh never overlap: each listener returns early while the other indicator is
        // running.
        creator.setLoadListener(() -> {
            if (recyclerView.isRefreshing())
                return;
            loadMoreData();
        });

        ArrowRefreshViewCreator refreshViewCreator = new ArrowRefreshViewCreator();
        refreshViewCreator.setRefreshListener(() -> {
            if (recyclerView.isLoading())
                return;
            needClear = true;
            // A refresh always asks for the first page ("0", flag 0) with an argument of 4, and
            // needClear makes the result replace the list.
            if (holderBean != null && user != null) {
                SWHttpApi.getBabyPictureList(BabyPictureActivity.this, user.getId(),
                        holderBean.getHolderId(), "0", 0, 4);
            }
        });

        recyclerView.addLoadViewCreator(creator);
        recyclerView.addRefreshViewCreator(refreshViewCreator);
        refreshViewCreator.onRefreshing();
    }

    /**
     * Requests the data after fromDate with the current viewFlag and an argument of 7. Delete
     * handling also uses it, after resetting the cursor, to reload from the start. Unlike the
     * refresh listener, it does not check user or holderBean for null.
     */
    private void loadMoreData() {
        SWHttpApi.getBabyPictureList(this, user.getId(), holderBean.getHolderId(), fromDate, viewFlag,
                7);
    }

    private View.OnClickListener MenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            menu.dismiss();
            // Either entry enters choose mode, and the right text button becomes a cancel button.
            // The bottom bar shows only the icon for the chosen action.
            isChooseState = true;
            mRightTextBtn.setText(R.string.cancel);
            switch (v.getId()) {
                case R.id.menu_share:
                    STATE = PagerState.STATE_SHARE;
                    buttonLayout.setVisibility(View.VISIBLE); /** 底部布局显示 */
                    ivShare.setVisibility(View.VISIBLE);
                    ivDelete.setVisibility(View.GONE);
                    break;
                case R.id.menu_delete:
                    STATE = PagerState.STATE_DELETE;
                    buttonLayout.setVisibility(View.VISIBLE); /** 底部布局显示 */
                    ivShare.setVisibility(View.GONE);
                    ivDelete.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The adapter hands this flag to each grid adapter it creates on the next bind, so the
            // flag takes effect through the rebind in notifyDataChanged.
            adapter.setChooseState(isChooseState);
            notifyDataChanged();
            menu = null; /** 释放资源 */
        }
    };

    @OnClick({R.id.act_abs_btn_right, R.id.button_layout})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_abs_btn_right: /** 右上角菜单 */

                // While choosing, the right button cancels the selection; otherwise it opens the
                // menu, but only when there are pictures.
                if (isChooseState) {
                    resetSelectState();
                    mRightTextBtn.setText(R.string.share);
                } else if (pictureBeanList != null && pictureBeanList.size() != 0){
                    showPopupWindow();
                }
                break;
            case R.id.button_layout: /** 底部布局 */

                switch (STATE) {
                    case STATE_SHARE:
                        /** 预览图片 */
                        previewPicture();
                        break;
                    case STATE_DELETE:
                        /** 删除照片 */
                        String fileIds = generateFileArrayString();
                        resetSelectState(); /** 恢复最初状态 */
                        // The list is reloaded only when the delete result arrives in onApiResult.
                        SWHttpApi.deleteBabyPicture(this, user.getId(), holderBean.getHolderId(),
                                fileIds);
                        break;
                }

                break;
        }
    }

    /**
     * 分享到拍拍
     */
    private void shareToPaipai() {
        log("已选中" + selectList.size() + "张照片");
        if (dialog == null) {
            dialog = new ShareDialog(context);
        }
        final String fileIds = generateFileArrayString();
        dialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String caption, String description) {
                SWHttpApi.shareToPaipai(BabyPictureActivity.this, user.getId(), holderBean.getHolderId(), fileIds, caption, description);
                resetSelectState();
            }
        });
        dialog.show();
    }

    /**
     * Joins the chosen file ids into a bracketed, comma-separated list; for example, ids 11, 12
     * and 13 give "[11,12,13]", and an empty selection gives "[]".
     */
    private String generateFileArrayString() {
        String fileIds = "[";
        for ( int index = 0; index < selectList.size(); ++index ) {
            if (index != selectList.size() - 1) { /** 不是最后一张图片就拼接"，" */
                fileIds += selectList.get(index).getFileId() + ",";
            } else {
                fileIds += selectList.get(index).getFileId();
            }
        }
        fileIds += "]";
        log("选中的文件为：" + fileIds);
        return fileIds;
    }

    /**
     * 预览照片
     */
    private void previewPicture() {
        ArrayList<String> shareList = new ArrayList<>();
        for ( int index = 0; index < selectList.size(); ++index ) {
            shareList.add(selectList.get(index).getUrl());
        }
        // With nothing chosen, the method returns without leaving choose mode.
        if (shareList.size() == 0) {
            return; /** No picture has been selected */
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(this, PreviewPictureActivity.class);
        startActivity(intent);
        // Choose mode is reset right after the preview starts, so the selection travels only in
        // the intent's shareList extra.
        resetSelectState();
    }

    @Override
    public void onApiResult(boolean successful, String msg, ApiEnum apiName, ReturnBean<?> result, Object extra) {
        if (successful) {
            switch (apiName) {
                case GET_BABY_PICTURE_LIST:
                    // First page after a refresh or a delete: drop the old groups before
                    // appending.
                    if (needClear) {
                        needClear = false;
                        pictureBeanList.clear();
                    }
                    // The payload is cast unchecked to a list of day groups. A null or empty page
                    // appends nothing and leaves fromDate unchanged, so the next load-more repeats
                    // the same cursor, now with viewFlag 1.
                    mList = (ArrayList<BabyPictureBean>) result.getObject();
                    viewFlag = 1;
                    if (mList != null && !mList.isEmpty()) {
                        pictureBeanList.addAll(mList);
                        fromDate = pictureBeanList.get(pictureBeanList.size() - 1).getDay();
                    }
                    // Stops whichever indicator started the request, then rebinds the rows and
                    // updates the empty state.
                    stopLoadAndRefresh(true);
                    notifyDataChanged();
                    break;
                case SHARE_TO_PAIPAI:
                    Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                    break;
                case DELETE_BABY_PICTURE:
                    // Restarts from the first page with needClear so deleted pictures disappear.
                    // Because this goes through loadMoreData, it sends the argument 7 rather than
                    // the 4 used by refresh.
                    fromDate = "0";
                    viewFlag = 0;
                    needClear = true;
                    loadMoreData();
                    break;
            }

        } else {
            switch (apiName) {
                case GET_BABY_PICTURE_LIST:
                    // On failure the loaded list is kept as it was, and needClear stays set if it
                    // was set.
                    stopLoadAndRefresh(false);
                    break;
                case SHARE_TO_PAIPAI:
                    Toast.makeText(context, R.string.baby_picture_share_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            return;

        // Dispatches on the result code, not the request code, so any launched activity that
        // finishes with DELETE_CODE triggers the reload.
        switch (resultCode) {
            case DELETE_CODE: /** 删除照片后刷新数据 */
                fromDate = "0";
                viewFlag = 0;
                needClear = true;
                loadMoreData();
                break;
        }
    }

    private void showPopupWindow() {
        menu = new MenuBabyPicture(this, MenuClickListener);
        if (holderBean != null && holderBean.isAdmin()) {
            menu.setDeleteMenuVisible(View.VISIBLE); /** 可删除 */
        } else {
            menu.setDeleteMenuVisible(View.GONE); /** 不可删除 */
        }
        // Shifts the menu left so its right edge meets the right edge of the title bar. For
        // example, with a title width of 1080, mRightView left at 960 and a menu width of 400,
        // offsetX = 400 - 120 = 280, so the menu spans 680 to 1080. offsetY drops the menu from
        // the anchor's bottom to the title bar's bottom.
        int offsetX = menu.getWidth() - (mTitleLayout.getWidth() - mRightView.getLeft());
        int offsetY = mTitleLayout.getBottom() - (mTitleLayout.getTop() + mRightView.getBottom());
        menu.showAsDropDown(mRightView, -offsetX, offsetY);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves choose mode; only a second press closes the activity.
        if (isChooseState) {
            resetSelectState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves choose mode: hides the bottom bar, empties selectList and clears the selected flag of
     * every file in every day group, so the next bind shows nothing chosen. The right text
     * button's label is set by the caller where needed.
     */
    private void resetSelectState() {
        isChooseState = false;
        adapter.setChooseState(isChooseState);
        buttonLayout.setVisibility(View.GONE); /** 底部布局隐藏 */
        selectList.clear();
        /** 恢复未选中的状态 */
        for ( int index = 0; index < pictureBeanList.size(); ++index ) {
            for ( int sub = 0; sub < pictureBeanList.get(index).getFileList().size(); ++sub) {
                pictureBeanList.get(index).getFileList().get(sub).setSelected(false);
            }
        }
        notifyDataChanged();
    }

    private void notifyDataChanged() {
        // An empty list shows the placeholder image and hides the menu button; this also happens
        // after an empty first page.
        if (pictureBeanList == null || pictureBeanList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            NoPictureIv.setVisibility(View.VISIBLE);
            mRightImgBtn.setVisibility(View.GONE); /** 没有图片，不显示菜单按钮 */
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            NoPictureIv.setVisibility(View.GONE);
            /** Only the admin gets the menu button. */
            mRightImgBtn.setVisibility(holderBean.isAdmin() ? View.VISIBLE : View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void stopLoadAndRefresh(Boolean success) {
        // Stops only the indicator that is currently running and passes on whether the request
        // succeeded.
        if (recyclerView.isLoading()) recyclerView.stopLoad(success);
        if (recyclerView.isRefreshing()) recyclerView.stopRefresh(success);
    }

    @Override
    protected void onDestroy() {
        // Stops any running indicator before the activity is torn down.
        stopLoadAndRefresh(false);
        super.onDestroy();
    }

    private void log(String string) {
        Log.e("BabyPictureActivity", string);
    }

    public static void addSelectPicture(DayPictureBean selectPicture) {
        // Adds a choice unless one with the same fileId is already present, so repeated taps on a
        // picture never add it twice; the scan always runs through the whole list.
        boolean isExist = false;
        for (DayPictureBean picture : selectList) {
            if (picture.getFileId().equals(selectPicture.getFileId())) { /** fileId唯一 */
                isExist = true;
            }
        }
        if (isExist == false) {
            selectList.add(selectPicture);
        }
    }

    public static void removeFromSelectList(DayPictureBean selectPicture) {
        // Removes the first entry with a matching fileId and stops there; when nothing matches,
        // the list is left unchanged.
        for (int index = 0; index < selectList.size(); ++index) {
            if (selectList.get(index).getFileId().equals(selectPicture.getFileId())) {
                selectList.remove(index); /** fileId唯一 */
                return;
            }
        }
    }

    public static int getSelectListSize() {
        return selectList.size();
    }
}
