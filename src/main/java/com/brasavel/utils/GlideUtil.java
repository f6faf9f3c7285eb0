/*
 * Wraps Glide image loading for the app. The three showImage overloads and loadImageAsBitmap load
 * a URL with full disk caching and a placeholder/error image, either into an ImageView or into a
 * Bitmap target. downloadImage fetches a full-size bitmap on a background thread, writes it as a
 * JPEG under the app's download folder, and registers it with the system gallery. Each method does
 * nothing when the context is null, and downloads report the saved path through
 * OnDownloadListener.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

import java.io.File;
import java.io.FileOutputStream;

public class GlideUtil {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private GlideUtil() {
    }

    /**
     * 加载显示图片
     *
     * @param context
     * @param url
     * @param view
     */
    public static void showImage(Context context, String url, ImageView view) {
        if (context != null) {
            // DiskCacheStrategy.ALL caches both the source and the resized result, so repeat loads
            // of the same URL can come from disk. The gray color serves as both the placeholder
            // and the error drawable.
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.color.gray_ccc)
                    .error(R.color.gray_ccc)
                    .into(view);
        }

    }

    public static void showImage(Context context, String url, ImageView view, SimpleTarget<Bitmap> target) {
        if (context != null) {
            // asBitmap makes Glide decode to a Bitmap and hand it to the caller's target, which
            // decides what to show.
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.color.gray_ccc)
                    .error(R.color.gray_ccc)
                    .into(target);
        }

    }

    /**
     * 加载显示图片
     *
     * @param context
     * @param url
     * @param view
     * @param defIcon 占位图和加载错误的图片
     */
    public static void showImage(Context context, String url, ImageView view, int defIcon) {
        if (context != null) {
            // The caller's defIcon is used for both placeholder and error, and dontAnimate drops
            // the crossfade so the image replaces the placeholder directly.
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(defIcon)
                    .error(defIcon)
                    .dontAnimate()
                    .into(view);
        }
    }

    public static void loadImageAsBitmap(Context context, String url, final ImageView view, int defIcon, final SimpleTarget<Bitmap> target) {
        if (context != null) {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(defIcon)
                    .error(defIcon)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The bitmap is set on the view before it is forwarded, so a null
                            // target is allowed and the view is still filled.
                            view.setImageBitmap(bitmap);
                            if (target != null) {
                                target.onResourceReady(bitmap, glideAnimation);
                            }
                        }
                    });
        }
    }

    /**
     * 网络获取图片资源并保存到本地文件夹
     *
     * @param context
     * @param fileId
     * @param url
     */
    public static void downloadImage(final Context context, final String fileId, final String url, final OnDownloadListener listener) {
        if (context != null) {
            // Files live in the download folder under App.getAppSDDir(), and mkdirs creates any
            // missing parent folders first.
            String pathParent = App.getAppSDDir() + "/download";
            File parentFile = new File(pathParent);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // The fileId acts as the cache key: fileId "a1" maps to ".../download/a1.jpg", so a
            // second call with "a1" finds the file and skips the network.
            final String filePath = pathParent + "/" + fileId + ".jpg";
            File file = new File(filePath);
            // An existing file counts as already downloaded. In that case the listener is called
            // at once on the caller's thread, and a fresh download calls it on the main thread.
            if (file.exists()) {
                if (listener != null) {
                    listener.onDownloadComplete(filePath);
                }
                return;
            }
            // FutureTarget.get blocks until the load ends, so the fetch runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        // SIZE_ORIGINAL asks Glide for the source dimensions without scaling.
                        FutureTarget<Bitmap> futureTarget = Glide.with(context)
                                .load(url)
                                .asBitmap()
                                .placeholder(R.drawable.icon_image_load_failed)
                                .error(R.drawable.icon_image_load_failed)
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        // If the load fails, the exception is only printed and bitmap stays null,
                        // so no file is written and the listener is not called.
                        bitmap = futureTarget.get();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        File dFile = new File(filePath);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(dFile);
                            // The bitmap is written as JPEG at quality 100, the highest setting.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This finally block runs whether or not the write succeeded.
                            // Recycling frees the bitmap's pixel memory. The listener is posted
                            // through a main-looper Handler so it can touch views.
                            bitmap.recycle();
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloadComplete(filePath);
                                    }
                                });
                            }

                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        // 把文件插入到系统图库
                        try {
                            String name = fileId + ".jpg";
                            // insertImage adds a copy to MediaStore, and any failure is only
                            // logged. The scan broadcast that follows also asks the media scanner
                            // to index the saved file.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    dFile.getAbsolutePath(), name, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 通知图库更新
                        context.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .fromFile(new File(dFile.getPath()))));
                    }
                }
            }).start();
        }
    }

    /**
     * The callback receives the local JPEG path.
     */
    public interface OnDownloadListener {
        void onDownloadComplete(String path);
    }
}
