/*
 * Shows an update dialog built from the given text and, when the user confirms, starts
 * DownloadService with the download address. A forced update has no cancel button and cannot be
 * dismissed with back, so the only way out is the confirm button. App.isDownload is shared global
 * state: it is set just before the service starts and blocks a second download while it stays
 * true.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

/**
 * Offers a new version of the app and, when the user agrees, downloads it with DownloadService.
 */
public class DownloadManager {

    /**
     * Update status of CheckUpdateBean for an update the user cannot put off.
     */
    public static final int STATUS_FORCE = 2;

    private final Activity mActivity;
    private final String mDownloadUrl;
    private final String mContent;

    public DownloadManager(Activity activity, String downloadUrl, String content) {
        mActivity = activity;
        mDownloadUrl = downloadUrl;
        mContent = content;
    }

    public void showNoticeDialog(int status) {
        // Any status other than STATUS_FORCE is treated as an optional update.
        boolean force = status == STATUS_FORCE;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.set_hasnewversion)
                .setMessage(mContent)
                .setCancelable(!force)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startDownload();
                    }
                });
        if (!force) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    private void startDownload() {
        // This class never clears the flag, so while it stays true every later confirm only shows
        // a toast.
        if (App.isDownload) {
            ToastUtil.show(mActivity, R.string.set_downloading);
            return;
        }
        App.isDownload = true;
        Intent intent = new Intent(mActivity, DownloadService.class);
        // The extra key must match the one DownloadService reads.
        intent.putExtra("downloadUrl", mDownloadUrl);
        mActivity.startService(intent);
    }
}
