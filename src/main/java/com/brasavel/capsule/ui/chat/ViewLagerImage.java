/*
 * Shows an image file full screen in a dialog that closes on any touch. onCreate decodes the file
 * at the given path and scales it so its width equals the display width. The scaled bitmap
 * replaces the field and is recycled in onStop. The two-argument constructor leaves path unset.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brasavel.capsule.R;

class ViewLagerImage extends Dialog {
  
  /** 用于显示大图 **/
  private ImageView img;
  private String path;
  private Bitmap bitmap;
  private Context context;
  
  
  public ViewLagerImage(Context context, int theme) {
    super(context, theme);
    this.context = context;
  }
  
  public ViewLagerImage(Context context, int theme, String path) {
    super(context, theme);
    this.path = path;
    this.context = context;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_chat_photo_view);
    img = (ImageView) findViewById(R.id.large_image);
    // decodeFile yields null when the file cannot be decoded; the null then passes through
    // FitTheScreenSizeImage and the ImageView is left empty.
    bitmap = BitmapFactory.decodeFile(path);
    WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    // Only the display width sets the scale; the height is read and passed along but plays no part
    // in the ratio below.
    int width = manager.getDefaultDisplay().getWidth();
    int heigth = manager.getDefaultDisplay().getHeight();
    Bitmap ajustBitmap = FitTheScreenSizeImage(bitmap, width, heigth);
    bitmap = ajustBitmap;
    if (bitmap != null)
      img.setImageBitmap(bitmap);
    this.setCanceledOnTouchOutside(true);
    this.setCancelable(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch inside the dialog cancels it, and returning true consumes the event.
    this.cancel();
    return true;
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // The null check together with clearing the field means a second onStop never recycles the
    // same bitmap twice.
    if (bitmap != null) {
      bitmap.recycle(); // 不再使用bitmap时，就进行recycle
      bitmap = null;
    }
  }
  
  /** 按屏幕宽度等比缩放图片 **/
  public static Bitmap FitTheScreenSizeImage(Bitmap mBitmap, int screenWidth, int screenHeigth) {
    if (null != mBitmap) {
      int imageWidth = mBitmap.getWidth();
      // The ratio comes from width alone and scales both axes, so the aspect is kept: a 540x800
      // image on a 1080-wide screen gets ratio 2.0 and becomes 1080x1600.
      float ratio = screenWidth / (float) imageWidth;
      Matrix matrix = new Matrix();
      matrix.postScale(ratio, ratio);
      // The last argument turns on filtering, which smooths the scaled pixels.
      Bitmap ajustBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap
          .getHeight(), matrix, true);
      return ajustBitmap;
    }
    return null;
  }
}
