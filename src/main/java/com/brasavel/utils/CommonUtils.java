/*
 * Static helpers with no shared state beyond one Random and one precompiled pattern; each method
 * works on its own. The date helpers build a new SimpleDateFormat on every call. formatDate chains
 * them: time to day text, day text to a day count, and the count to the label. Parse failures
 * return fixed fallback values instead of throwing.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.brasavel.capsule.R;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: dates, units, account names, SMS commands to the watch.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    /**
     * Requires a local part, an '@', and a domain with at least one dot-separated part after its
     * first part.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Random RANDOM = new Random();

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String time2Date(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Time of a "yyyy-MM-dd HH:mm:ss" date; 0 when it cannot be read.
     */
    public static long getDateLong(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Days from a "yyyy-MM-dd" date to today: 0 for today, 1 for yesterday; -1 when it cannot be read.
     */
    public static long getDay(String date) {
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            Calendar today = Calendar.getInstance();
            // Today is cut back to midnight so that both ends of the difference fall at the start
            // of a day.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // Rounding absorbs days of 23 or 25 hours around daylight-saving changes, which give
            // about 0.96 or 1.04 days and still count as 1. A day after today gives a negative
            // count, so tomorrow also returns -1.
            return Math.round((today.getTimeInMillis() - day.getTime()) / (24 * 3600 * 1000.0));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Time of a chat message: "HH:mm" today, "Yesterday HH:mm", else "MM-dd HH:mm".
     */
    public static CharSequence formatDate(Context context, long time) {
        String hour = time2Date(time, "HH:mm");
        long day = getDay(time2Date(time, "yyyy-MM-dd"));
        // Every other count, including a future day or an unreadable date, falls through to the
        // month-day form.
        if (day == 0) {
            return hour;
        } else if (day == 1) {
            return context.getString(R.string.home_yestoday) + " " + hour;
        }
        return time2Date(time, "MM-dd HH:mm");
    }

    /**
     * Folder of the app's files, ending with "/".
     */
    public static String getDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // folder is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * The top-level keys of a JSON object; an unreadable text gives an empty map.
     */
    public static Map<String, Object> getMapForJson(String json) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept exactly as JSONObject returns them, so nested objects and arrays
                // stay JSONObject and JSONArray.
                map.put(key, object.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "getMapForJson", e);
        }
        return map;
    }

    /**
     * Four-digit code that identifies one binding by SMS.
     */
    public static String getRandomCode() {
        // Zero-padded to four digits across the range 0 to 9999; for example, 42 gives "0042".
        return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unreadable version and is passed on unchanged, as in the login
            // request.
            return 0;
        }
    }

    public static boolean checkPackage(Context context, String packageName) {
        // A null or empty name counts as not installed, without asking the package manager.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isNumeric(String str) {
        // At least one digit is needed, so an empty string is not numeric; a sign or a decimal
        // point also fails.
        return str != null && str.matches("\\d+");
    }

    /**
     * True when the ringer is silent or on vibrate.
     */
    public static boolean isPhoneMute(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service the phone counts as not muted.
        return audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Account names go to the server with '$' in place of '@' (UserInfoActivity shows them with '$' turned back) (an e-mail address as login id).
     */
    public static String respaceAtoJ(String str) {
        // Every '@' is replaced; for example, "a@b" becomes "a$b".
        return str == null ? null : str.replace("@", "$");
    }

    /**
     * Shows an account name as the server keeps it with its '@' back.
     */
    public static String respaceJtoA(String str) {
        // Every '$' becomes '@', including any that was already a '$' before respaceAtoJ. The two
        // calls therefore undo each other only for names without '$'.
        return str == null ? null : str.replace("$", "@");
    }

    /**
     * Opens the phone's SMS app with the command text for the watch's number; the user sends it.
     * channelSms and tag only label the command in the log.
     */
    public static void sendSmsBySystemApp(Context context, String phone, String msg, String channelSms, String tag) {
        Log.i(TAG, tag + " sms(" + channelSms + ") to " + phone + ": " + msg);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", msg);
        // The flag lets a context that is not an activity start the SMS app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app handles smsto the failure is only logged, and the user sees nothing.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "no SMS app", e);
        }
    }
}
