/*
 * Shows one remote image at full screen width, titled with the intent's nickname or the generic
 * image title when the nickname is empty. onCreate sizes the view to a placeholder ratio, shows a
 * progress dialog and asks GlideUtil for a bitmap. The SimpleTarget callback dismisses the dialog,
 * resizes the view to the bitmap's aspect ratio, keeps the bitmap in a static field and reveals
 * the download icon. onDestroy clears that field, and onClick downloads the same URL again through
 * GlideUtil.
 */
package com.brasavel.capsule.ui.msg;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.Date;

public class PhotoViewActivity extends BaseActivity {

    private ImageView mIv_download;
    private String mUrl, fileName;
    /**
     * Static, so it is shared by every instance of the activity and stays set until onDestroy puts
     * null back.
     */
    private static Bitmap mInsertPicture;

    public Bitmap getmInsertPicture() {
        return mInsertPicture;
    }

    public static void setmInsertPicture(Bitmap mInsertPicture) {
        PhotoViewActivity.mInsertPicture = mInsertPicture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view, R.string.image, true);
        ProgressHUD.showProgress(this, R.string.loading, false);
        mIv_download = (ImageView) findViewById(R.id.ivDownload);
        Extras.NEED_REFRESH = false;
        mUrl = getIntent().getStringExtra("url");
        String date = getIntent().getStringExtra("date");
        String imei = getIntent().getStringExtra("imei");
        String nickname = getIntent().getStringExtra("nickname");
        if (StringUtil.isEmpty(nickname)) {
            setTitle(R.string.image);
        } else {
            setTitle(nickname);
        }
        // Built from the imei extra and the date extra reformatted as a 14-digit yyyyMMddHHmmss
        // stamp, joined by an underscore.
        fileName = imei + "_" + CommonUtils.time2Date(CommonUtils.getDateLong(date), "yyyyMMddHHmmss");
        //自适应高度且不超出屏幕宽度
        final ImageView mImageView = (ImageView) findViewById(R.id.ivPhoto);
        final int screenWidth = ScreenUtils.getScreenWidth(this);
        final ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = screenWidth;
        // Placeholder 4:3 box until the bitmap is known: a 1080 px wide screen gives 1080 * 480 /
        // 640 = 810 px.
        lp.height = screenWidth * 480 / 640;
        mImageView.setLayoutParams(lp);
        GlideUtil.loadImageAsBitmap(this, mUrl, mImageView,
                R.drawable.icon_image_load_failed, new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        ProgressHUD.dismissProgress(PhotoViewActivity.this);
                        lp.width = screenWidth;
                        // The fixed placeholder height gives way to WRAP_CONTENT, bounded by the
                        // max height set below.
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mImageView.setLayoutParams(lp);
                        LogUtils.e("屏幕宽度:" + screenWidth + ";照片宽:" + resource.getWidth() + ";高"
                                + resource.getHeight());
                        mImageView.setMaxWidth(screenWidth);
                        // Multiplying before dividing keeps integer precision: a 1080 px screen
                        // and an 800 x 600 bitmap give 1080 * 600 / 800 = 810 px.
                        mImageView.setMaxHeight(screenWidth * resource.getHeight()
                                / resource.getWidth());
                        // The view is filled from the static field, so the shown bitmap and the
                        // stored one are the same object.
                        setmInsertPicture(resource);
                        mImageView.setImageBitmap(mInsertPicture);
                        // The download icon stays hidden until here, so a download click can only
                        // come after the image has loaded.
                        mIv_download.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setmInsertPicture(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this exit animation replaces the default transition.
        overridePendingTransition(R.anim.dialog_exit, 0);
    }

    /**
     * 下载照片
     */
    public void onClick(View v) {
        if (v.getId() == R.id.ivDownload) {
            if (mUrl != null) {
                // The saved name is the current time in milliseconds, not the fileName built in
                // onCreate; completion only shows a toast.
                GlideUtil.downloadImage(this, System.currentTimeMillis() + "", mUrl,
                        new GlideUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadComplete(String path) {
                                Toast.makeText(PhotoViewActivity.this, R.string.sucess,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        }
    }

    /**
     * 保存图片到相册
     */
    public boolean saveImgToGallery(String fileName) {
        // Returns false only when external storage is not mounted; when it is mounted the result
        // is true even if insert throws, since the catch only prints the stack trace.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN,
                        new Date().toString());
                values.put(MediaStore.Images.Media.MIME_TYPE,
                        "image/jpg");
                // The given name goes into the file path column; no bitmap data is written by this
                // method.
                values.put(MediaStore.Images.ImageColumns.DATA,
                        fileName);
                this.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }
}
