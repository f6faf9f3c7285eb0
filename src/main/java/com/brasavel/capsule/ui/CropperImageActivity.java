/*
 * Lets the user crop an image file passed in the IMAGE_PATH extra and hands the saved crop back to
 * the caller. onCreate decodes the file, scaled against the screen size, and shows it in the
 * cropper with a fixed aspect ratio. The crop button writes the cropped bitmap to a new JPEG named
 * after the current time under the app's storage path, may shrink it, and returns that path in
 * IMAGE_PATH with result code RESULT_CODE_IMG_URI.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;

import java.io.File;

public class CropperImageActivity extends BaseActivity {

    /**
     * Result code sent back together with the cropped file's path, so callers match on this value
     * rather than on RESULT_OK.
     */
    public static final int RESULT_CODE_IMG_URI = 10000;
    public static final String IMAGE_PATH = "imagePath";
    private static final int ON_TOUCH = 1;
    @ViewInject(R.id.civ_image)
    private CropImageView cropImageView;

    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cropper, R.string.cropper_photo_tiltle, true);
        ViewUtils.inject(this);
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        Bitmap srcBitmap = null;
        if (StringUtil.isValid(imagePath)) {
            // Decoding is bounded by the screen dimensions. If the path is not valid or decoding
            // returns null, no bitmap is set on the cropper.
            srcBitmap = ImageUtils.decodeFile(imagePath, screenWidth, screenHeight);
        }
        if (srcBitmap != null) {
            cropImageView.setImageBitmap(srcBitmap);
        }
        cropImageView.setGuidelines(ON_TOUCH);
        cropImageView.setFixedAspectRatio(true);
    }

    @OnClick(R.id.btn_crop)
    public void onClick(View view) {
        if (view.getId() == R.id.btn_crop) {
            // 图片截切后保存
            String filePath = App.getSdCardPath(this) + File.separator + System.currentTimeMillis() + ".jpg";
            // When no cropped bitmap comes back, no result is set but the activity still finishes,
            // so the caller sees the default result code.
            Bitmap cropBitmap = cropImageView.getCroppedImage();
            if (cropBitmap != null) {
                int width = cropBitmap.getWidth();
                ImageUtils.writeToFile(filePath, cropBitmap, 90);
                // Crops wider than 100 pixels are recompressed in place, and both targets are
                // taken from the width, capped at 400. A crop 1000 pixels wide goes to 400, one
                // 250 wide stays at 250, and one 80 wide is left exactly as written.
                if (width > 100) {
                    int resultSize = 400;
                    if (width <= 400) {
                        resultSize = width;
                    }
                        ImageUtils.compressImage(filePath, filePath, resultSize, resultSize, 80);
                }
                Intent intent = new Intent();
                intent.putExtra(IMAGE_PATH, filePath);
                setResult(RESULT_CODE_IMG_URI, intent);
            }
            finish();
        }
    }

}
