// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image from a file path (plain or file://) or an http(s) URL into a view on a background
 * thread: an ImageView gets it as its image, another view as its background. The config's loading
 * drawable is shown meanwhile and its failure drawable when loading fails. Loaded images are kept in
 * memory, and downloaded ones as files in the cache folder, while those caches are enabled.
 */
public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The uri each view waits for (main thread only): a later display call on the view wins. */
    private final Map<View, String> pending = new WeakHashMap<View, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean memoryCacheEnabled = true;
    private volatile boolean diskCacheEnabled = true;

    public BitmapUtils(Context context, String diskCachePath) {
        this.context = context;
        this.diskCacheDir = new File(diskCachePath);
    }

    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    /** Cache files are written whole as soon as they are downloaded, so nothing is pending. */
    public void flushCache() {
    }

    /** The disk cache holds no open files between loads. */
    public void closeCache() {
    }

    public <T extends View> void display(T container, String uri, BitmapDisplayConfig config) {
        display(container, uri, config, null);
    }

    public <T extends View> void display(final T container, final String uri, BitmapDisplayConfig displayConfig,
                                         final BitmapLoadCallBack<T> callBack) {
        final BitmapDisplayConfig config = displayConfig != null ? displayConfig : new BitmapDisplayConfig();
        Bitmap cached = memoryCacheEnabled && uri != null ? memoryCache.get(uri) : null;
        if (cached != null) {
            pending.remove(container);
            show(container, new BitmapDrawable(context.getResources(), cached));
            if (callBack != null) {
                callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            }
            return;
        }
        show(container, config.getLoadingDrawable());
        pending.put(container, uri);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BitmapLoadFrom from = BitmapLoadFrom.URI;
                Bitmap bitmap = null;
                try {
                    if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                        File cacheFile = new File(diskCacheDir, Integer.toHexString(uri.hashCode()) + "_" + uri.length());
                        if (diskCacheEnabled && cacheFile.exists()) {
                            // Images are decoded at full size here and below, unlike xUtils, which
                            // samples them down to the display config's maximum bitmap size.
                            bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                            from = BitmapLoadFrom.DISK_CACHE;
                        }
                        if (bitmap == null) {
                            bitmap = download(uri, diskCacheEnabled ? cacheFile : null);
                            from = BitmapLoadFrom.URI;
                        }
                    } else if (uri != null) {
                        String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                } catch (IOException e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom loadFrom = from;
                if (result != null && memoryCacheEnabled) {
                    memoryCache.put(uri, result);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pending.get(container) != uri) {
                            return; // the view was given another image meanwhile
                        }
                        pending.remove(container);
                        if (result != null) {
                            show(container, new BitmapDrawable(context.getResources(), result));
                            if (callBack != null) {
                                callBack.onLoadCompleted(container, uri, result, config, loadFrom);
                            }
                        } else {
                            show(container, config.getLoadFailedDrawable());
                            if (callBack != null) {
                                callBack.onLoadFailed(container, uri, config.getLoadFailedDrawable());
                            }
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String uri, File cacheFile) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                if (cacheFile == null) {
                    return BitmapFactory.decodeStream(in);
                }
                File parent = cacheFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(cacheFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
        if (bitmap == null) {
            cacheFile.delete();
        }
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    private static void show(View container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackgroundDrawable(drawable);
        }
    }
}
