/*
 * Unrelated static helpers: dp conversion handed to CommonUtils, date formatting, audio length,
 * picture paths from a Uri, the top activity of the running task, and dialer and intent checks.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers for files, intents and the running task.
 */
public class Utility {

    public static int dip2px(Context context, int dp) {
        return CommonUtils.dip2px(context, dp);
    }

    public static String long2DateString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Length of an audio file in whole seconds, rounded up; 0 when it cannot be read.
     */
    public static int getFileDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // Adding 999 before the integer division rounds up, so 1001 ms gives 2 and 1000 ms
            // gives 1; -1, reported when the length is unknown, gives 0.
            return (player.getDuration() + 999) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            // The player is released on every path, including the return inside try.
            player.release();
        }
    }

    /**
     * Path of a picture given as a file:// or a content:// (media store) address.
     */
    public static String getPicPathFromUri(Uri uri, Activity activity) {
        if (uri == null) {
            return "";
        }
        // Only content addresses go through the media store; file and every other scheme fall
        // through to getPath.
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                // Only the DATA column is asked for; a provider without it throws in
                // getColumnIndexOrThrow, which is caught, and the result is "".
                cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return "";
        }
        return uri.getPath();
    }

    /**
     * Class name of the activity on top of the running task, or "" when there is none.
     */
    public static String getRunningActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the most recent task only; on newer platforms the list may hold only the
        // caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName top = tasks.get(0).topActivity;
            if (top != null) {
                return top.getClassName();
            }
        }
        return "";
    }

    public static boolean isIntentSafe(Activity activity, Intent intent) {
        // True when at least one installed activity can handle the intent; checking this before
        // startActivity avoids ActivityNotFoundException.
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void makeCall(Activity activity, String phone) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; the number is put
        // into the tel: address as given.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }
}
