package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	/**
	 * Placeholder resource ids stored by init and used by the overloads that take no explicit ids;
	 * both stay 0 until init runs.
	 */
	private static int loadingRes;
	private static int failedRes;
	private static BitmapUtils bitmapUtils;
	/**
	 * Directory passed to getBitmapUtil when the BitmapUtils instance has to be rebuilt after
	 * resetBitmapUtils.
	 */
	private static String cacheDir;

	public static final int IMAGE_MAX_WIDTH = 400;
	public static final int IMAGE_MAX_HEIGHT = 400;
	/**
	 * Minimum accepted side length in resampleImage, checked against width and height after
	 * sampled decoding.
	 */
	private static final int IMAGE_MIN_WIDTH = 100;

	/**
	 * Overwrites the source file: the bitmap is decoded downsampled from filePath and re-encoded
	 * as JPEG into that same path.
	 */
	public static void compressImage(String filePath, int reqWidth, int reqHeight, int quality) {
		Bitmap bmp = decodeFile(filePath, reqWidth, reqHeight);
		writeToFile(filePath, bmp, quality);
	}

	/**
	 * Decodes at full resolution with no sampling and writes a JPEG copy to toPath at the given
	 * quality.
	 */
	public static void compressImage(String filePath, String toPath, int quality) {
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		writeToFile(toPath, bmp, quality);
	}

	/**
	 * The sample size here comes from IMAGE_MAX_WIDTH and IMAGE_MAX_HEIGHT, and destFile is
	 * returned whether or not the write succeeded.
	 */
	public static String compressImage(String filePath, String destFile, int reqWidth, int reqHeight, int quality) {

		int scale = 1;
		BitmapFactory.Options options;

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// power-of-two sample size closest to fitting the longer side into IMAGE_MAX_WIDTH
		if (options.outWidth > IMAGE_MAX_WIDTH || options.outHeight > IMAGE_MAX_HEIGHT) {
			// log(400/max)/log(0.5) equals log2(max/400), so a 1600x1200 image gives log2(4)=2,
			// scale 4, and decodes to 400x300. A 1000x800 image gives log2(2.5)=1.32, which rounds
			// to 1, so the scale is 2 and the result is 500x400.
			scale = (int) Math.pow(
					2,
					(int) Math.round(Math.log(IMAGE_MAX_WIDTH
							/ (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}

		// The bounds pass returns no bitmap, so the flag must be cleared before the real decode or
		// it would also return null.
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;

		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
		writeToFile(destFile, bmp, quality);

		return destFile;
	}

	/**
	 * Decodes with a power-of-two sample size derived from reqWidth and the longer side. reqHeight
	 * only decides whether sampling happens at all.
	 */
	public static Bitmap decodeFile(String filePath, int reqWidth, int reqHeight) {
		int scale = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
			// Example: reqWidth 200 and a 3000x2000 image give log2(15)=3.9, which rounds to 4, so
			// the scale is 16 and the bitmap is about 187x125. An image already within both limits
			// keeps scale 1.
			scale = (int) Math.pow(
					2,
					(int) Math.round(Math.log(reqWidth
							/ (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Scales each axis independently to exactly w by h, so the aspect ratio changes when the
	 * ratios differ. For example, 200x100 resized to 100x100 uses factors 0.5 and 1.0.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Crops a square and masks it to a circle. A landscape bitmap keeps its horizontally centred
	 * square, while a portrait one keeps the top square (0,0,w,w).
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			// Integer division happens before the float widening, so an odd side loses half a
			// pixel of radius.
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;

			// Example: 300x200 gives clip 50, source rect (50,0,250,200), destination
			// (0,0,200,200) and radius 100.
			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears to fully transparent so only the circle drawn next carries alpha for the SRC_IN
		// pass.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// A rounded rect whose radius is half the side is a circle. Only the alpha of this paint
		// matters, because SRC_IN keeps source pixels only where the destination is opaque.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * Produces a JPEG at destImage roughly sized to maxSize and rotated by the EXIF angle. It
	 * returns false when decoding fails, when a sampled side is under IMAGE_MIN_WIDTH, or when the
	 * write fails.
	 */
	public static boolean resampleImage(String srcImage, String destImage, int maxSize, int quality) {
		Options option = new Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImage, option);

		Options decodeOption = new Options();
		// The sample size is not forced to a power of two. BitmapFactory rounds other values down,
		// so a computed 3 decodes as 2.
		decodeOption.inSampleSize = getClosestResampleSize(option.outWidth, option.outHeight, maxSize);

		Bitmap bitmap = BitmapFactory.decodeFile(srcImage, decodeOption);
		if (bitmap == null) {
			return false;
		}

		Matrix m = new Matrix();
		Options reSampleOption;
		if (bitmap.getWidth() < IMAGE_MIN_WIDTH || bitmap.getHeight() < IMAGE_MIN_WIDTH) {
			return false;
		} else if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
			reSampleOption = getResampling(bitmap.getWidth(), bitmap.getHeight(), maxSize);
			m.postScale((float) (1.2 * reSampleOption.outWidth) / bitmap.getWidth(),
					(float) (1.2 * reSampleOption.outHeight) / bitmap.getHeight());
		} else {
			// Bitmaps within maxSize are scaled so the longer side equals maxSize, which enlarges
			// them. For example, 800x600 with maxSize 1000 becomes 1000x750.
			reSampleOption = getResampling(bitmap.getWidth(), bitmap.getHeight(), maxSize);
			m.postScale((float) reSampleOption.outWidth / bitmap.getWidth(),
					(float) reSampleOption.outHeight / bitmap.getHeight());
		}

		// Rotation is appended after scaling, so the scale factors refer to the unrotated axes. An
		// angle of 0 leaves the matrix as scale only.
		int degree = ExifUtils.getExifRotation(srcImage);
		if (degree != 0) {
			m.postRotate(degree);
		}

		return writeToFile(
				destImage,
				Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m,
						true), quality);
	}

	/**
	 * Scales the longer side to max and keeps the aspect ratio, rounding each side to the nearest
	 * pixel with +0.5. Square input takes the cx branch, which gives the same factor. Example:
	 * 1250x750 with max 1000 gives 0.8, so 1000x600.
	 */
	private static Options getResampling(int cx, int cy, int max) {
		float scaleValue = 0.0f;
		Options resizeOptions = new Options();
		if (cx > cy) {
			scaleValue = max / (float) cx;
		} else if (cy > cx) {
			scaleValue = max / (float) cy;
		} else {
			scaleValue = max / (float) cx;
		}

		resizeOptions.outWidth = (int) (cx * scaleValue + 0.5f);
		resizeOptions.outHeight = (int) (cy * scaleValue + 0.5f);
		return resizeOptions;
	}

	// largest sample size that keeps the longer side at or above maxSize
	private static int getClosestResampleSize(int cx, int cy, int maxSize) {
		int scaleTmp = Math.max(cx, cy);

		int s = 1;
		// Steps s upward until s*maxSize exceeds the longer side, then steps back one. For 4000
		// and maxSize 1000 the loop stops at 5 and returns 4. When the longer side is already
		// below maxSize, s drops to 0 and the method returns 1.
		for (s = 1; s < Integer.MAX_VALUE; s++) {
			if (s * maxSize > scaleTmp) {
				s--;
				break;
			}

		}

		return s > 0 ? s : 1;
	}

	/**
	 * Writes the bitmap as JPEG at the given quality (0–100) and returns true once compress has
	 * been called without an IOException. A null bitmap returns false before any file is opened.
	 */
	public static boolean writeToFile(String filePath, Bitmap bitmap, int quality) {
		BufferedOutputStream out = null;
		boolean result = false;
		try {
			if (bitmap == null) {
				LogUtils.e("Can't write file. Bitmap is null.");
				return false;
			}
			out = new BufferedOutputStream(new FileOutputStream(filePath));
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// The size is logged in whole kilobytes via integer division, for example 2047 bytes
			// logs as 1.
			LogUtils.e("Writing file: " + filePath + ",length:" + (new File(filePath).length() / 1024));
			result = true;
		} catch (IOException e) {
			FileLogger.e(e.getMessage());
			result = false;
		} finally {
			try {
				if (out != null) {
					// The bitmap is recycled whenever the stream was opened, even after a failed
					// write, so callers must not draw it afterwards. If opening the file throws,
					// out stays null and the bitmap is not recycled.
					bitmap.recycle();
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				FileLogger.e("Could not close file.");
			}
		}

		return result;
	}

	public static void setGray(ImageView imageView, boolean isGray) {
		if (isGray) {
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns every pixel to grey, and passing null below removes any color
			// filter, not only this one.
			cm.setSaturation(0);
			imageView.setColorFilter(new ColorMatrixColorFilter(cm));
		} else {
			imageView.setColorFilter(null);
		}
	}

	/**
	 * Configures the global loader and the BitmapUtils instance from the same cacheDir. LIFO
	 * ordering starts the most recently requested images first, which suits fast-scrolling lists.
	 * Calling init again replaces the stored ids and the BitmapUtils instance.
	 */
	public static void init(Context context, String cacheDir, int loadingResId, int failedResId) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(new File(cacheDir)))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)

				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		ImageLoader.getInstance().init(config);

		ImageUtils.loadingRes = loadingResId;
		ImageUtils.failedRes = failedResId;
		ImageUtils.cacheDir = cacheDir;

		initBitmapUtil(context, cacheDir);

	}

	/**
	 * Lazily builds the shared instance. cacheDir is used only when the instance is null, so a
	 * different directory is ignored once one exists.
	 */
	public static BitmapUtils getBitmapUtil(Context context, String cacheDir) {
		if (bitmapUtils == null) {
			initBitmapUtil(context, cacheDir);
		}
		return bitmapUtils;
	}

	private static void initBitmapUtil(Context context, String cacheDir) {
		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The application context is stored instead of the caller's context, so the long-lived
		// static instance does not hold an Activity.
		ImageUtils.bitmapUtils = new BitmapUtils(context.getApplicationContext(), cacheDir);
		ImageUtils.bitmapUtils.configDiskCacheEnabled(true);
		ImageUtils.bitmapUtils.configMemoryCacheEnabled(true);
	}

	public static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * Flushes, clears and closes the caches before dropping the reference, so the next
	 * getBitmapUtil call builds a fresh instance.
	 */
	public static void resetBitmapUtils() {
		if (ImageUtils.bitmapUtils != null) {
			ImageUtils.bitmapUtils.flushCache();
			ImageUtils.bitmapUtils.clearMemoryCache();
			ImageUtils.bitmapUtils.closeCache();
			ImageUtils.bitmapUtils = null;
		}
	}

	public static <T extends View> void displayImageWithDisplayer(Context context, T view, String url,
			BitmapDisplayer displayer) {
		displayImageWithDisplayer(context, view, url, loadingRes, displayer);

	}

	/**
	 * For an empty url the placeholder is set directly without the loader: as the image for an
	 * ImageView, otherwise as the background, and a null view is skipped. The given loadingRes
	 * serves as loading, empty and failure image.
	 */
	public static <T extends View> void displayImageWithDisplayer(Context context, T view, String url, int loadingRes,
			BitmapDisplayer displayer) {
		if (StringUtil.isEmpty(url)) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(loadingRes);
			} else if (view != null) {
				view.setBackgroundResource(loadingRes);
			}

			return;
		}
		if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
			url = "file:///" + url;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingRes)
				.showImageForEmptyUri(loadingRes)
				.showImageOnFail(loadingRes).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(displayer).build();

		if (view instanceof ImageView) {
			getImageLoader().displayImage(url, (ImageView) view, options, null);
		} else {
			getImageLoader().displayImage(url, new MyViewAware(view), options, null);
		}
	}

	/**
	 * An empty url shows failedRes right away. Unlike displayImageWithDisplayer, a null view is
	 * not checked on that path.
	 */
	public static <T extends View> void displayImage(Context context, T view, String url) {
		if (StringUtil.isEmpty(url)) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(failedRes);
			} else {
				view.setBackgroundResource(failedRes);
			}
			return;
		} else {
			if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
				url = "file:///" + url;
			}
			displayImage(context, view, url, failedRes, loadingRes, null);
		}
	}

	/**
	 * Nothing happens for an empty path or a missing file. Otherwise a memory-cache key is
	 * generated for the key string at a target size derived from the full screen dimensions with
	 * CROP scaling.
	 */
	public static void saveBitmapCache(Context context, String key, String bitmapPath) {
		if (TextUtils.isEmpty(bitmapPath)) {
			return;
		}
		if (new File(bitmapPath).exists()) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			ImageSize imageSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
			ImageAware imageAware = new NonViewAware(key, imageSize, ViewScaleType.CROP);
			ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, imageSize);
			MemoryCacheUtils.generateKey(key, targetSize);
		}
	}

	public static <T extends View> void displayImage(Context context, T view, String url, int defaultResId,
			int loadingResId) {
		displayImage(context, view, url, defaultResId, loadingResId, null);
	}

	public static <T extends View> void displayImage(Context context, T view, String url,
			ImageLoadCallback<T> callback) {
		displayImage(context, view, url, failedRes, loadingRes, callback);
	}

	public static <T extends View> void displayImage(Context context, T view, String url, int defaultResId,
			int loadingResId, ImageLoadCallback<T> callback) {
		displayImageByImageLoader(context, view, url, defaultResId, loadingResId, callback);
	}

	/**
	 * Shows the image through BitmapUtils with loading and failure drawables taken from
	 * application resources. The callback is wrapped in BitmapLoadResult only when it is non-null,
	 * which that wrapper relies on.
	 */
	private static <T extends View> void displayImageByBitmapUtils(Context context, T view, String url, int loadFaidRes,
			int loadingRes, ImageLoadCallback<T> callback) {
		Context applicationContext = context.getApplicationContext();
		BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

		if (loadingRes != 0) {
			displayConfig.setLoadingDrawable(applicationContext.getResources().getDrawable(loadingRes));
		} else {

			displayConfig.setLoadingDrawable(applicationContext.getResources().getDrawable(loadingRes));
		}

		if (loadFaidRes != 0) {
			displayConfig.setLoadFailedDrawable(applicationContext.getResources().getDrawable(loadFaidRes));
		} else {
			displayConfig.setLoadFailedDrawable(applicationContext.getResources().getDrawable(loadFaidRes));
		}

		if (callback != null) {
			getBitmapUtil(applicationContext, cacheDir).display(view, url, displayConfig,
					new BitmapLoadResult<T>(callback));
		} else {
			getBitmapUtil(applicationContext, cacheDir).display(view, url, displayConfig);
		}
	}

	private static <T extends View> void displayImageByImageLoader(Context context, T view, String url,
			int loadFaidRes, int loadingRes, ImageLoadCallback<T> callback) {

		if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
			url = "file:///" + url;
		}

		// The failure id serves for both an empty URI and a failed load. MyDisplayer with radius 0
		// sets a plain BitmapDrawable.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()

				.showImageOnLoading(loadingRes).showImageForEmptyUri(loadFaidRes).showImageOnFail(loadFaidRes)

				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)

				.displayer(new MyDisplayer()).build();

		ImageLoadingListener listener = null;
		if (callback != null) {
			listener = new ImageLoadListener<T>(callback);
		}

		// ImageViews use the loader's own view handling, and any other View goes through
		// MyViewAware, which sets the result as its background.
		if (view instanceof ImageView) {
			getImageLoader().displayImage(url, (ImageView) view, displayOptions, listener);
		} else {
			getImageLoader().displayImage(url, new MyViewAware(view), displayOptions, listener);
		}
	}

	public static <T extends View> void displayImage(Context context, T view, String url, int cornerRadius) {
		displayImage(context, view, url, cornerRadius, null);
	}

	/**
	 * This overload takes the corner radius plus a callback and uses the default failure and
	 * loading ids stored by init.
	 */
	public static <T extends View> void displayImage(Context context, T view, String url, int cornerRadius,
			ImageLoadCallback<T> callback) {
		displayImageByImageLoader(context, view, url, cornerRadius, failedRes, loadingRes, callback);
	}

	/**
	 * Same flow as the six-argument variant, except that MyDisplayer gets the radius, so values
	 * above 0 produce rounded corners.
	 */
	private static <T extends View> void displayImageByImageLoader(Context context, T view, String url,
			int cornerRadius, int defaultRes, int loadingRes, ImageLoadCallback<T> callback) {

		if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
			url = "file:///" + url;
		}

		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()

				.showImageOnLoading(loadingRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)

				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)

				.displayer(new MyDisplayer(cornerRadius)).build();

		ImageLoadingListener listener = null;
		if (callback != null) {
			listener = new ImageLoadListener<T>(callback);
		}

		if (view instanceof ImageView) {
			getImageLoader().displayImage(url, (ImageView) view, displayOptions, listener);
		} else {
			getImageLoader().displayImage(url, new MyViewAware(view), displayOptions, listener);
		}
	}

	/**
	 * Receives loading events for ImageLoader-based display. onLoadingStarted comes only from that
	 * path, and onLoadCompleted receives a null config there.
	 */
	public static interface ImageLoadCallback<T extends View> {
		public void onLoadingStarted(String imageUri, View view);

		public void onLoadCompleted(T view, String url, Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom bitmapLoadFrom);

		public void onLoadFailed(T view, String imageUri, Drawable failDrawable);
	}

	/**
	 * Lets the loader target any View: ImageViews get the image set directly, and all other views
	 * get it as their background drawable.
	 */
	static class MyViewAware extends ViewAware {
		public MyViewAware(View view) {
			super(view);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void setImageDrawableInto(Drawable drawable, View view) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void setImageBitmapInto(Bitmap bitmap, View view) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				// The deprecated constructor without Resources is used, so the drawable is not
				// given the view's display density.
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				view.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * Extends the rounded displayer so a radius of 0 shows the bitmap unrounded instead of
	 * building a RoundedDrawable.
	 */
	static class MyDisplayer extends RoundedBitmapDisplayer {
		public MyDisplayer() {
			this(0);
		}

		public MyDisplayer(int cornerRadiusPixels) {
			super(cornerRadiusPixels);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			if (cornerRadius > 0) {
				// cornerRadius and margin are the inherited fields set by the super constructor.
				// The margin stays at its default because only the radius is passed.
				RoundedDrawable drawable = new RoundedDrawable(bitmap, cornerRadius, margin);
				imageAware.setImageDrawable(drawable);
			} else {
				imageAware.setImageDrawable(new BitmapDrawable(bitmap));
			}
		}
	}

	/**
	 * Turns loader events into ImageLoadCallback calls. A failure, a cancellation and a completion
	 * with a null bitmap are all reported as onLoadFailed with a null drawable.
	 */
	private static class ImageLoadListener<T extends View> implements ImageLoadingListener {
		private ImageLoadCallback<T> mCallback;

		public ImageLoadListener(ImageLoadCallback<T> callback) {
			this.mCallback = callback;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (mCallback != null) {
				mCallback.onLoadingStarted(imageUri, view);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (mCallback != null) {
				mCallback.onLoadFailed((T) view, imageUri, null);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (mCallback != null) {
				if (loadedImage != null) {
					// The loader path always reports BitmapLoadFrom.URI and a null config, since
					// the loader gives no BitmapUtils source information.
					mCallback.onLoadCompleted((T) view, imageUri, loadedImage, null, BitmapLoadFrom.URI);
				} else {
					mCallback.onLoadFailed((T) view, imageUri, null);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (mCallback != null) {
				mCallback.onLoadFailed((T) view, imageUri, null);
			}
		}
	}

	/**
	 * Forwards BitmapUtils results unchanged. There is no null check, so it must be built with a
	 * non-null callback.
	 */
	public static class BitmapLoadResult<T extends View> extends BitmapLoadCallBack<T> {
		private ImageLoadCallback<T> callabck;

		public BitmapLoadResult(ImageLoadCallback<T> callabck) {
			this.callabck = callabck;
		}

		@Override
		public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {

			callabck.onLoadCompleted(container, uri, bitmap, config, from);
		}

		@Override
		public void onLoadFailed(T container, String uri, Drawable drawable) {
			callabck.onLoadFailed(container, uri, drawable);
		}
	}
}
