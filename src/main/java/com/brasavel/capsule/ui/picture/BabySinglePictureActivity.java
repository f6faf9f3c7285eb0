/*
 * Shows a day's pictures in a swipeable pager, opening at the index passed in the launching
 * intent, and lets the user download the visible picture and, when the current holder is an admin,
 * delete it. onCreate reads the list and start index and fills the current-picture fields through
 * updateData. initView then builds one page per picture, and initDialog prepares the share and
 * delete dialogs. The pager adapter is also the page listener, so each swipe calls updateData and
 * fileId, fileUrl and fileIdArr follow the visible page; the dialogs and the download button read
 * those fields when used. Server replies arrive in DataCallBack, which closes the screen with a
 * result code after a successful delete.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

public class BabySinglePictureActivity extends Activity implements
        View.OnClickListener {

    /**
     * Filled by ViewUtils.inject in onCreate, so it is null before that call.
     */
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    /**
     * One prebuilt page per picture, at the same index as in dayPictureList; the adapter hands
     * these views out rather than inflating new ones.
     */
    private ArrayList<View> viewList;
    private String fileId;
    private String fileUrl;
    /**
     * Start index from the intent; swipes pass their own index to updateData, so this field keeps
     * the launch value.
     */
    private int position;
    private DataCallBack callBack;
    private Context context;
    private ArrayList<DayPictureBean> dayPictureList;
    private ShareDialog shareDialog;
    @ViewInject(R.id.single_picture_delete)
    private ImageView delete;
    private CustomAlertDialog alertDialog;

    private ImagePagerAdapter pagerAdapter;

    private User user;
    private HolderBean holderBean;
    /**
     * Bracketed id of the visible picture, e.g. id 57 gives "[57]", sent as the file list in both
     * share and delete requests.
     */
    private String fileIdArr;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baby_single_picture);
        ViewUtils.inject(this);
        StatusBarColorUtils.setBaseActivityStatusBarColor(this,
                ContextCompat.getColor(this, R.color.white));
        context = this;
        // The list arrives as a serializable extra, so the cast is unchecked, which is why
        // onCreate suppresses that warning.
        dayPictureList = (ArrayList<DayPictureBean>) getIntent()
                .getSerializableExtra("dayPictureList");
        // Falls back to the first picture when the extra is absent.
        position = getIntent().getIntExtra("position", 0);
        // Reads dayPictureList at position, so the list must be present and the index in range
        // before any page is built.
        updateData(position);
        viewList = new ArrayList<View>();
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        // Only an admin of the current holder gets the delete button.
        if (holderBean.isAdmin()) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
        // One callback serves every request this screen sends, so all replies go through its
        // single switch on the API type.
        callBack = new DataCallBack();
        initView();
        initDialog();
    }

    private void initView() {
        // A null or empty list builds no pages, and the adapter then reports a count of 0.
        if (dayPictureList != null && dayPictureList.size() > 0) {
            for (int i = 0; i < dayPictureList.size(); i++) {
                View _view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                final ImageView imageView = (ImageView) _view
                        .findViewById(R.id.single_picture);
                // Glide loads the full picture asynchronously; the target sizes the view only once
                // the bitmap is ready.
                GlideUtil.showImage(context, dayPictureList.get(i).getUrl(),
                        imageView, new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap,
                                                        GlideAnimation<? super Bitmap> animation) {
                                // fit the picture to the screen width, keeping its aspect ratio
                                int screenWidth = ScreenUtils
                                        .getScreenWidth(context);
                                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                // Multiplying before dividing keeps integer precision, e.g. screen
                                // 1080 and bitmap 800x600 give 1080*600/800 = 810.
                                lp.height = screenWidth * bitmap.getHeight()
                                        / bitmap.getWidth();
                                lp.width = screenWidth;
                                imageView.setLayoutParams(lp);
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                viewList.add(_view);
            }
        }
        // The adapter must be set before setCurrentItem, otherwise the start index has no pages to
        // select.
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The same object serves as adapter and page listener, so swipes reach updateData.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);
    }

    /**
     * Gives the view a fixed 4:3 box across the screen width, e.g. 1080 wide gives 1080*3/4 = 810
     * high, with integer division.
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
                log("fileIdArr = " + fileIdArr);
                // Uses whatever fileIdArr holds when confirm is pressed, which is the picture
                // visible at that moment.
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, desc);
            }
        });

        // Anonymous subclass whose right button confirms the delete of the picture currently
        // shown.
        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                SWHttpApi.deleteBabyPicture(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    @OnClick({R.id.single_picture_delete,
            R.id.single_picture_download,
            R.id.act_baby_single_picture})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the root layout closes the screen.
            case R.id.act_baby_single_picture:
                finish();
                break;
            case R.id.single_picture_delete:
                alertDialog.show();
                break;
            case R.id.single_picture_download:
                // Downloads only when the visible picture has a URL, and shows a success toast
                // once the file is saved.
                if (fileUrl != null) {
                    GlideUtil.downloadImage(context, fileId, fileUrl, new GlideUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadComplete(String imagePath) {
                            Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Sends a one-element list holding the visible picture's URL to PreviewPictureActivity.
     */
    private void share() {
        ArrayList<String> shareList = new ArrayList<String>();
        shareList.add(fileUrl);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(BabySinglePictureActivity.this,
                PreviewPictureActivity.class);
        startActivity(intent);
    }

    /**
     * The parameter shadows the field, so this sets only the file fields and leaves the launch
     * position untouched.
     */
    private void updateData(int position) {
        DayPictureBean info = dayPictureList.get(position);
        fileId = info.getFileId();
        fileUrl = info.getUrl();
        fileIdArr = "[" + info.getFileId() + "]";
    }

    private void log(String s) {
        Log.e("BabySinglePicture", s);
    }

    private class ImagePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {
        /**
         * A null list counts as zero pages.
         */
        @Override
        public int getCount() {
            int count;
            if (dayPictureList != null) {
                count = dayPictureList.size();
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so identity is the whole test.
            return view == object;
        }

        /**
         * Reuses the prebuilt view for this index and sets a listener on it that closes the
         * screen, so tapping a picture closes the screen.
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
            // The view is added to the pager itself, which is also the container it belongs in.
            pager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in viewList after removal, so it can be added again when the page
            // comes back into range.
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
         * Keeps the current-picture fields in step with the page the user settled on.
         */
        @Override
        public void onPageSelected(int pos) {
            updateData(pos);
        }
    }


    /**
     * Turns server replies into feedback: a toast on success for both share and delete, and
     * nothing on failure.
     */
    class DataCallBack extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean isSuccess, String message,
                                   ApiEnum api, ReturnBean<?> result, Object obj) {
            if (isSuccess) {
                switch (api) {
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        break;
                    case DELETE_BABY_PICTURE:
                        Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("dayPictureList", dayPictureList);
                        intent.putExtra("position", position);
                        // Reports the delete to the screen that started this one for a result,
                        // through the result code alone, and then closes.
                        setResult(BabyPictureActivity.DELETE_CODE);
                        finish();
                        break;
                }
            } else {
                // A failed delete leaves the screen open with no message.
                switch (api) {
                    case DELETE_BABY_PICTURE:
                        break;
                }
            }
        }

    }


}
