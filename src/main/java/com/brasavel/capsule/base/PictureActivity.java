/*
 * Base screen for picking an image: showPopupMenu opens SelectPictureActivity with cropping
 * requested, and onActivityResult turns camera, gallery or picker results into a file path for the
 * abstract handleTakePicture. Only RESULT_OK results are handled, and for the camera case the
 * subclass must set imageFileUri before it launches the capture.
 */
package com.brasavel.capsule.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;

public abstract class PictureActivity extends BaseActivity implements DialogInterface.OnClickListener {

    public static final int CAMERA_RESULT = 1001;
    public static final int PIC_RESULT = 1002;
    public static final int REQUEST_SELECT_PICTURE = 1003;

    /**
     * Target URI for a camera capture; the CAMERA_RESULT branch reads the path from this field,
     * not from the returned Intent.
     */
    protected Uri imageFileUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void showPopupMenu() {
        Intent intent = new Intent(this, SelectPictureActivity.class);
        intent.putExtra("need_crop", true);
        startActivityForResult(intent, REQUEST_SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e("onActivityResult");
        if (resultCode == RESULT_OK) {
            String path;
            File file;
            switch (requestCode) {
                case CAMERA_RESULT:
                    // Camera and gallery results are resolved to a path through Utility and
                    // checked on disk; a missing file shows a toast instead of calling
                    // handleTakePicture.
                    path = Utility.getPicPathFromUri(imageFileUri, this);
                    file = new File(path);
                    if (file.exists()) {
                        handleTakePicture(path);
                    } else {
                        ToastUtil.show(this, R.string.cant_found_select_image);
                    }
                    break;
                case PIC_RESULT:
                    Uri selectedImageUri = data.getData();
                    path = Utility.getPicPathFromUri(selectedImageUri, this);
                    file = new File(path);
                    if (file.exists()) {
                        handleTakePicture(path);
                    } else {
                        ToastUtil.show(this, R.string.cant_found_select_image);
                    }
                    break;
                case REQUEST_SELECT_PICTURE:
                    // The picker's path comes straight from the selected_picture_path extra and is
                    // not checked for existence.
                    if (data == null)
                        return;
                    handleTakePicture(data.getStringExtra("selected_picture_path"));
                default:
                    break;
            }
        }
    }

    public abstract void handleTakePicture(String path);

    /**
     * Dialog button clicks are ignored unless a subclass overrides this.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
