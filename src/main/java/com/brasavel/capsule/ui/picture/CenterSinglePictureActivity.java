/*
 * Shows the pictures of a baby zone in a swipeable pager, opening at the index passed in the
 * intent, with download, share and delete actions for the visible picture. onCreate reads the list
 * and index, and updateData copies the visible picture's ids and URL into fields. updateData also
 * shows the delete and share-to-space buttons only when that picture's isSpaceAdmin is true, and
 * it runs again on every page change, so these controls follow the visible picture. The dialogs
 * and the share and download buttons read those fields when used. Delete is sent with the
 * picture's paipaiId and fileId, and a successful delete closes the screen with a result code.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

public class CenterSinglePictureActivity extends Activity implements
        View.OnClickListener {

    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private ArrayList<View> viewList;
    private String fileId;
    private String fileUrl;
    private int position;
    /**
     * Id of the space the visible picture belongs to; the delete request needs it along with
     * fileId.
     */
    private long paipaiId;
    private DataCallBack callBack;
    private Context context;
    private ArrayList<BabyZonePictureBean> pictureList;
    private ShareDialog shareDialog;
    @ViewInject(R.id.center_picture_delete)
    private ImageView delete;
    /**
     * Shown and hidden together with the delete button, by the visible picture's admin flag.
     */
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;
    @ViewInject(R.id.center_picture_download)
    private ImageView download;
    private CustomAlertDialog alertDialog;

    private ImagePagerAdapter pagerAdapter;

    private User user;
    private HolderBean holderBean;
    private String fileIdArr;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_center_single_picture);
        // Injection must come before updateData, since updateData already toggles the injected
        // buttons.
        ViewUtils.inject(this);
        context = this;
        // Unchecked cast of a serializable extra, hence the suppressed warning on onCreate.
        pictureList = (ArrayList<BabyZonePictureBean>) getIntent()
                .getSerializableExtra("pictureList");
        // Falls back to the first picture when the extra is absent.
        position = getIntent().getIntExtra("position", 0);
        // Requires a non-null list and an in-range index, and fills fileId, fileUrl, paipaiId and
        // fileIdArr for the starting page.
        updateData(position);
        viewList = new ArrayList<>();
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();
        initView();
        initDialog();
    }

    private void initView() {
        // Sets the buttons for the starting picture; later pictures are handled in updateData on
        // each swipe.
        boolean isSpaceAdmin = pictureList.get(position).isSpaceAdmin();
        if (isSpaceAdmin) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
        // A null or empty list builds no pages, and getCount then returns 0.
        if (pictureList != null && pictureList.size() > 0) {
            for (int i = 0; i < pictureList.size(); i++) {
                View _view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                final ImageView imageView = (ImageView) _view
                        .findViewById(R.id.single_picture);
                // The box is sized before the load starts, so each page has its 4:3 size while the
                // image is still loading.
                setImageSize(imageView);
                // This drawable is the view's background and sits behind the loaded image.
                imageView.setBackgroundResource(R.drawable.bg_paipai_show_top);
                GlideUtil.showImage(context, pictureList.get(i).getUrl(),
                        imageView);

                viewList.add(_view);
            }
        }
        // The adapter must be in place before setCurrentItem so the start index can be selected;
        // it also listens for page changes.
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);
    }

    /**
     * Height is three quarters of the screen width with integer division, e.g. 720 wide gives 540
     * high.
     */
    private void setImageSize(final ImageView imageView) {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = screenWidth * 3 / 4;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = screenHeight;
        lp.width = screenWidth;
        imageView.setLayoutParams(lp);
    }

    private void initDialog() {
        shareDialog = new ShareDialog(context);
        shareDialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String title, String desc) {
                // Sends the visible picture's bracketed id list with the title and description
                // typed into the share dialog.
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, desc);
            }
        });

        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                // Unlike sharing, delete takes the plain fileId together with the picture's
                // paipaiId.
                SWHttpApi.deletePaiPaiPicture(callBack, user.getId(),
                        paipaiId, fileId);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    @OnClick({R.id.share_to_weixiaobao, R.id.center_picture_delete,
            R.id.center_picture_download, R.id.act_center_single_picture, R.id.share_to_wechat_chat,
            R.id.share_to_wechat_timeline, R.id.share_to_weibo})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the root layout closes the screen.
            case R.id.act_center_single_picture:
                finish();
                break;
            // Opens the share dialog, whose confirm button sends the share request.
            case R.id.share_to_weixiaobao:
                shareDialog.show();
                break;
            case R.id.center_picture_delete:
                alertDialog.show();
                break;
            case R.id.center_picture_download:
                // Downloads only when the visible picture has a URL, with a toast on completion.
                if (fileUrl != null) {
                    GlideUtil.downloadImage(context, fileId, fileUrl, new GlideUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadComplete(String imagePath) {
                            Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            // Each external share button passes its own type number to share.
            case R.id.share_to_wechat_chat:
                share(1);
                break;
            case R.id.share_to_wechat_timeline:
                share(2);
                break;
            case R.id.share_to_weibo:
                share(3);
                break;
        }
    }

    /**
     * Opens PreviewPictureActivity with the share type and a one-element list holding the visible
     * picture's URL.
     */
    private void share(int type) {
        ArrayList<String> shareList = new ArrayList<>();
        shareList.add(fileUrl);
        Intent intent = new Intent();
        intent.putExtra("shareType", type);
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(CenterSinglePictureActivity.this,
                PreviewPictureActivity.class);
        startActivity(intent);
    }

    /**
     * The parameter shadows the field, so the launch position is not changed by swiping.
     */
    private void updateData(int position) {
        BabyZonePictureBean info = pictureList.get(position);
        fileId = info.getFileId();
        fileUrl = info.getUrl();
        paipaiId = info.getPaipaiId();
        // Wraps the id in brackets, e.g. 57 becomes "[57]", the list form the share request takes.
        fileIdArr = "[" + info.getFileId() + "]";
        // Runs on every page change, so swiping between pictures with different admin flags shows
        // or hides both buttons.
        if (info.isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {
        /**
         * A null list counts as zero pages.
         */
        @Override
        public int getCount() {
            int count;
            if (pictureList != null) {
                count = pictureList.size();
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Hands out the prebuilt view for this index and makes a tap on it close the screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            pager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = viewList.get(position);
            pager.removeView(view);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Refreshes the ids, URL and button visibility for the page now shown.
         */
        @Override
        public void onPageSelected(int position) {
            updateData(position);
        }
    }


    class DataCallBack extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean isSuccess, String message,
                                   ApiEnum api, ReturnBean<?> result, Object obj) {
            if (isSuccess) {
                switch (api) {
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        break;
                    // After a successful delete, shows a toast, reports the result code to the
                    // caller and closes.
                    case DELETE_PAIPAI_PICTURE:
                        Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        setResult(BabyCenterActivity.DELETE_CODE);
                        finish();
                        break;
                }
            } else {
                // A failed delete leaves the screen open with no message.
                switch (api) {
                    case DELETE_PAIPAI_PICTURE:
                        break;
                }
            }
        }

    }


}
