/*
 * Uploads pass the work to the shared Minio client and move its result onto the main looper
 * through one static Handler. Downloads reuse BaseApi's HttpUtils and report through
 * BaseApi.Callback with the fixed ApiEnum.DOWNLOAD_FILE, so a single callback can tell them apart
 * from API calls. UploadCallback is separate because it receives a URL string rather than a parsed
 * reply.
 */
package com.brasavel.capsule.http;

import android.os.Handler;
import android.os.Looper;

import com.brasavel.minio.client.MinioCallback;
import com.brasavel.minio.client.MinioClientFactory;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * Files: uploads go to the object store through the Minio client (App sets it up at the file
 * host) and give back the object's URL; downloads fetch a URL into a local file. Callbacks run on
 * the main thread.
 */
public class FileApi {

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread the
     * Minio client reports from.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Gets the object URL on success or the exception on failure; tag comes back unchanged.
     */
    public interface UploadCallback {
        void onSuccess(String url, Object tag);

        void onFailure(Exception e, Object tag);
    }

    /**
     * Stores the file at filePath as objectName (e.g. "avatar/20240101/<uuid>.jpg").
     */
    public static void uploadFileAsync(String objectName, String filePath, final UploadCallback callback, final Object tag) {
        // callback is used without a null check, so callers must pass one.
        MinioCallback minioCallback = new MinioCallback() {
            @Override
            public void onSuccess(final String objectUrl) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(objectUrl, tag);
                    }
                });
            }

            @Override
            public void onFailure(final Exception e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e, tag);
                    }
                });
            }
        };
        try {
            // If getting the client or starting the upload throws right away, the error goes
            // through the same posted onFailure, so the caller sees a single failure path.
            MinioClientFactory.getClient().uploadFile(objectName, filePath, minioCallback);
        } catch (RuntimeException e) {
            // the client was not set up
            minioCallback.onFailure(e);
        }
    }

    public static HttpHandler<File> downloadFile(BaseApi.Callback callback, String url, String localPath) {
        // Same as the four-argument form with a null tag.
        return downloadFile(callback, url, localPath, null);
    }

    /**
     * Saves url at localPath; the callback gets the File with ApiEnum.DOWNLOAD_FILE and tag.
     */
    public static HttpHandler<File> downloadFile(final BaseApi.Callback callback, String url, String localPath,
                                                 final Object tag) {
        // xUtils writes the download to localPath. The callbacks mirror those of doRequest but do
        // not parse, because the result is the File itself.
        return BaseApi.getHttp().download(url, localPath, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                if (callback instanceof BaseApi.AdvancedCallback) {
                    ((BaseApi.AdvancedCallback) callback).onStart(ApiEnum.DOWNLOAD_FILE, tag);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (callback instanceof BaseApi.AdvancedCallback) {
                    ((BaseApi.AdvancedCallback) callback).onLoading(total, current, ApiEnum.DOWNLOAD_FILE, tag);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                if (callback != null) {
                    // The result is a File, not a ReturnBean, so a SampleCallback would report it
                    // as a Json Error; a plain Callback is needed here.
                    callback.onSuccess(responseInfo.result, ApiEnum.DOWNLOAD_FILE, tag);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (callback != null) {
                    callback.onFailure(error, ApiEnum.DOWNLOAD_FILE, tag);
                }
            }
        });
    }
}
