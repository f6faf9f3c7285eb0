/*
 * Holds process-wide state that screens and services reach through static members. onCreate fills
 * the host fields from string resources and sets up Hawk, the file-store client, the image cache
 * and the database, so it must run before any other member is used: getUser, setUser and
 * AddLastCallTime need Hawk, and getAppSDDir needs appContext. The signed-in user exists only as
 * AES-encrypted JSON in Hawk, and getUser and setUser are its only way in and out. Screens
 * register in a list of weak references that getActivity and exitToLogin walk under its lock.
 * Lists of device-type codes answer what a watch can do, and four static flags record call state.
 */
package com.brasavel.capsule.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.minio.client.MinioClientImpl;
import com.brasavel.minio.client.MinioConfig;
import com.brasavel.utils.AES;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The application: its settings (server and file host), the signed-in user, the local database,
 * the open screens, what each kind of watch can do, and whether a call is going on.
 */
public class App extends Application {

    /**
     * File name of the xUtils database, so every getDataBase call reaches the same file.
     */
    private static final String DB_NAME = "capsule.db";
    /**
     * Prefix of a Hawk key to which the holder id is appended, so holder 42 is stored under
     * last_call_time_42.
     */
    private static final String KEY_LAST_CALL_TIME = "last_call_time_";

    /**
     * The server's address, ending with "/" (setting api_host).
     */
    public static String REAL_API_HOST;
    /**
     * The file host, the object store uploads go to (setting file_host).
     */
    public static String REAL_FILE_HOST;
    /**
     * Where reverse geocoding asks (ApiEnum.QUERY_LOCATION_FROM_GOOGLE; setting map_geocode_host).
     */
    public static String GEOCODE_HOST;
    /**
     * Set in onCreate and null until then. getAppSDDir dereferences it, so it must not be called
     * earlier; isInVoice checks for null instead.
     */
    public static Context appContext;
    /**
     * True while DownloadService fetches a new version of the app.
     */
    public static boolean isDownload = false;
    /**
     * "2" until the server was asked for a new version, "0" when there is none, else its URL.
     */
    public static String isHasVersion = "2";

    /**
     * Weak references, so a listed screen is not kept alive by this list. Cleared entries are
     * pruned in onActivityDestory, and every access locks the list itself.
     */
    private static final List<WeakReference<Activity>> sActivities = new ArrayList<WeakReference<Activity>>();

    /**
     * Video and voice each keep two flags: one for a call screen being up and one for a connected
     * call, so a ringing call has the first set but not the second.
     */
    private static boolean sVideoing;
    private static boolean sVoiceing;
    private static boolean sInVideoCalls;
    private static boolean sInVoiceCalls;

    // Device kinds, by the codes of DeviceType
    private static final List<String> ANDROID_DEVICES = Arrays.asList(DeviceType.DEVICE_TYPE_K8C, DeviceType.DEVICE_TYPE_K8W);
    /**
     * The codes hasChat refuses.
     */
    private static final List<String> CANDY_DEVICES = Arrays.asList(DeviceType.DEVICE_TYPE_CANDY1,
            DeviceType.DEVICE_TYPE_CANDY2, DeviceType.DEVICE_TYPE_CANDY2C);
    /**
     * Used only by isBabyK5 and isBabyK7. Every K5 and K7 code is also in GEN2_DEVICES, so such a
     * watch also passes isGen2.
     */
    private static final List<String> K5_DEVICES = Arrays.asList(DeviceType.DEVICE_TYPE_K5, DeviceType.DEVICE_TYPE_K5S);
    private static final List<String> K7_DEVICES = Arrays.asList(DeviceType.DEVICE_TYPE_K7, DeviceType.DEVICE_TYPE_K7C,
            DeviceType.DEVICE_TYPE_K7S);
    /**
     * Decides hasAlarm, hasConcernTime and hasVolume. The K8 Android codes are not in it, which is
     * why hasAlarm checks them separately.
     */
    private static final List<String> GEN2_DEVICES = Arrays.asList(DeviceType.DEVICE_TYPE_K1, DeviceType.DEVICE_TYPE_K1_WIFI,
            DeviceType.DEVICE_TYPE_K2, DeviceType.DEVICE_TYPE_K2C, DeviceType.DEVICE_TYPE_STUDENTCARD,
            DeviceType.DEVICE_TYPE_K5, DeviceType.DEVICE_TYPE_K5S, DeviceType.DEVICE_TYPE_Q50, DeviceType.DEVICE_TYPE_K6,
            DeviceType.DEVICE_TYPE_K6S, DeviceType.DEVICE_TYPE_K7, DeviceType.DEVICE_TYPE_K7C, DeviceType.DEVICE_TYPE_K7S,
            DeviceType.DEVICE_TYPE_K10);

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Hawk has to be ready before anything reads or writes the user or call times, so it is
        // set up right after appContext.
        Hawk.init(this).build();
        // The host fields are filled only here, so any code that reads them before onCreate sees
        // null.
        REAL_API_HOST = getString(R.string.api_host);
        REAL_FILE_HOST = getString(R.string.file_host);
        GEOCODE_HOST = getString(R.string.map_geocode_host);
        // initFileStore reads REAL_FILE_HOST, so it must follow the assignments above.
        initFileStore();
        // The cache folder sits under getAppSDDir, which needs the appContext set above.
        ImageUtils.init(this, getAppSDDir() + "/imageCache", R.drawable.icon_default_avatar, R.drawable.icon_default_avatar);
        DBAdapter.convertOldDbToDbUtils(this);
    }

    /**
     * The object store client of FileApi, at the file host. It can be set up once per process.
     */
    private void initFileStore() {
        // Endpoint, keys and bucket all come from resources, so changing the file store means
        // changing resources, not code.
        MinioConfig config = new MinioConfig();
        config.endpoint = REAL_FILE_HOST;
        config.accessKey = getString(R.string.file_access_key);
        config.secretKey = getString(R.string.file_secret_key);
        config.bucketName = getString(R.string.file_bucket);
        try {
            // Any RuntimeException from init is logged and swallowed so startup goes on. The log
            // line treats it as a second set-up in the same process.
            MinioClientImpl.getClient().init(config);
        } catch (RuntimeException e) {
            LogUtils.i("file store already set up");
        }
    }

    public static DbUtils getDataBase(Context context) {
        // Every caller reaches the same file, DB_NAME, with the context it passes.
        return DbUtils.create(context, DB_NAME);
    }

    // ---- the signed-in user, kept encrypted in Hawk

    /**
     * The stored user, or null when nobody is signed in.
     */
    public static User getUser(Context context) {
        // Hawk holds only the cipher text. A missing key means nobody is signed in.
        String stored = Hawk.get(Extras.KEY_USER_DATA);
        if (stored == null) {
            return null;
        }
        // A null from decrypt is treated as signed out rather than as an error.
        String json = new AES(context).decrypt(stored);
        if (json == null) {
            return null;
        }
        // Text that no longer parses into a User is also treated as signed out, so callers only
        // ever have to handle null.
        try {
            return JsonUtil.toBean(json, User.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the user; null signs out.
     */
    public static void setUser(Context context, User user) {
        // Deleting the key, rather than storing an empty value, keeps the null check in getUser as
        // the single signed-out test.
        if (user == null) {
            Hawk.delete(Extras.KEY_USER_DATA);
        } else {
            // Serialised to JSON, then encrypted, then stored; getUser undoes these steps in
            // reverse order.
            Hawk.put(Extras.KEY_USER_DATA, new AES(context).encrypt(JsonUtil.toJson(user)));
        }
    }

    // ---- screens

    public static void onActivityCreate(Activity activity) {
        // Registering the same screen twice adds two entries. onActivityDestory removes both,
        // because it keeps iterating after a match.
        synchronized (sActivities) {
            sActivities.add(new WeakReference<Activity>(activity));
        }
    }

    public static void onActivityDestory(Activity activity) {
        synchronized (sActivities) {
            // Iterator.remove lets entries be dropped during the walk. Every call also prunes
            // cleared references, not only those of the given screen.
            Iterator<WeakReference<Activity>> it = sActivities.iterator();
            while (it.hasNext()) {
                Activity a = it.next().get();
                if (a == null || a == activity) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The open screen of that class, or null.
     */
    public static Activity getActivity(Class<?> cls) {
        // Returns the first live, unfinishing match in registration order, so with two open
        // screens of one class the older one wins. isInstance also matches subclasses.
        synchronized (sActivities) {
            for (WeakReference<Activity> ref : sActivities) {
                Activity a = ref.get();
                if (a != null && cls.isInstance(a) && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Signs out: forgets the user, closes every screen and opens the app's start (the login
     * screen) with Extras.EXTRA_LOGOUT.
     */
    public static void exitToLogin(Activity activity) {
        // A null activity does nothing at all, not even signing out.
        if (activity == null) {
            return;
        }
        // The user is cleared first, so getUser returns null from here on, even while screens are
        // still closing.
        setUser(activity, null);
        // Screens are collected under the lock and finished afterwards, so no finish call runs
        // while the list is being iterated.
        List<Activity> open = new ArrayList<Activity>();
        synchronized (sActivities) {
            for (WeakReference<Activity> ref : sActivities) {
                Activity a = ref.get();
                // The calling screen is left out and finished last, after it has started the login
                // screen.
                if (a != null && a != activity) {
                    open.add(a);
                }
            }
        }
        for (Activity a : open) {
            a.finish();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the login screen in a fresh task and clears
        // whatever the old task still held.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Extras.EXTRA_LOGOUT, true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the main screen over the others; refreshDevices has it fetch the watch list again.
     */
    public static void startMain(Activity activity, boolean refreshDevices) {
        Intent intent = new Intent();
        intent.setClass(activity, MainTabActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a main screen that is already open, closes the screens
        // above it and delivers this intent to it instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Extras.ACTION_REFRESH_DEVICE_LIST, refreshDevices);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen that adds a watch.
     */
    public static void showAddCapsule(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AddCapsuleActivity.class);
        // A context that is not an activity, such as a service or the application, has no task to
        // start into, so Android requires NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The watches of a list that this app supports (DeviceType.isSupportDevice).
     */
    public static List<HolderBean> processHolderList(Activity activity, List<HolderBean> holders) {
        List<HolderBean> supported = new ArrayList<HolderBean>();
        // A null list gives an empty list, never null.
        if (holders != null) {
            for (HolderBean holder : holders) {
                // Input order is kept, and unsupported watches are dropped without notice.
                if (DeviceType.isSupportDevice(holder.getDevicetype())) {
                    supported.add(holder);
                }
            }
        }
        return supported;
    }

    // ---- files

    /**
     * The app's folder for chat recordings, downloads and saved pictures.
     */
    public static String getAppSDDir() {
        // Prefers the app's external files folder and falls back to internal storage when that
        // folder is unavailable (null).
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        // The result of mkdirs is ignored; a folder that already exists is fine, and the path is
        // returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The folder for pictures taken or cropped on a screen.
     */
    public static String getSdCardPath(Activity activity) {
        // Same fallback as getAppSDDir, but under the Pictures folder of the external files; the
        // internal fallback is the bare files folder, without that subfolder.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // ---- what each kind of watch can do (deviceType codes of DeviceType)

    /**
     * The Android watches (K8C, K8W): chat, calls and settings of their own, no text messages.
     */
    public static boolean isAndroidDevice(String deviceType) {
        // contains(null) is false, so a null type is never an Android watch.
        return ANDROID_DEVICES.contains(deviceType);
    }

    public static boolean isGen2(String deviceType) {
        return GEN2_DEVICES.contains(deviceType);
    }

    public static boolean isBabyK5(String deviceType) {
        return K5_DEVICES.contains(deviceType);
    }

    public static boolean isBabyK7(String deviceType) {
        return K7_DEVICES.contains(deviceType);
    }

    /**
     * Reads the same list as isAndroidDevice, so the two always agree.
     */
    public static boolean isBabyK8(String deviceType) {
        return ANDROID_DEVICES.contains(deviceType);
    }

    /**
     * Pushed alerts come as messages of the message tab; the Android watches send chat instead.
     */
    public static boolean hasMsg(String deviceType) {
        // Only the Android codes are excluded, so a null or unknown type counts as having
        // messages.
        return !isAndroidDevice(deviceType);
    }

    /**
     * Every watch but the Candy trackers, which have no speaker, can chat.
     */
    public static boolean hasChat(String deviceType) {
        // Null is refused here. Unlike hasMsg, an unknown code that is not a Candy one still
        // counts as able to chat.
        return deviceType != null && !CANDY_DEVICES.contains(deviceType);
    }

    public static boolean hasAlarm(String deviceType) {
        // The K8 Android watches are not gen2, so they are added here. Candy codes get false.
        return isGen2(deviceType) || isAndroidDevice(deviceType);
    }

    /**
     * True for gen2 codes only, so Android and Candy watches get false.
     */
    public static boolean hasConcernTime(String deviceType) {
        return isGen2(deviceType);
    }

    /**
     * Same rule as hasConcernTime.
     */
    public static boolean hasVolume(String deviceType) {
        return isGen2(deviceType);
    }

    // ---- calls

    public static void setIsVideoing(boolean videoing) {
        sVideoing = videoing;
    }

    /**
     * True while a video call screen is open (ringing or calling).
     */
    public static boolean isVideoing() {
        return sVideoing;
    }

    public static boolean isVoiceing() {
        return sVoiceing;
    }

    public static void inVideoCalls(boolean inCall) {
        sInVideoCalls = inCall;
    }

    /**
     * True while a video call is connected.
     */
    public static boolean isInVideoCalls() {
        return sInVideoCalls;
    }

    public static void inVoiceCalls(boolean inCall) {
        sInVoiceCalls = inCall;
    }

    public static boolean isInVoiceCalls() {
        return sInVoiceCalls;
    }

    /**
     * True while the phone is in a telephone call.
     */
    public static boolean isInVoice() {
        // Before onCreate there is no context, so the answer is false rather than an exception.
        if (appContext == null) {
            return false;
        }
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; for example, MODE_RINGTONE and MODE_IN_COMMUNICATION both give
        // false.
        return audio != null && audio.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Keeps when the last call with a watch ended (-1 once the user no longer follows it).
     */
    public static void AddLastCallTime(long holderId, long time) {
        // One entry per holder, so a later call overwrites the earlier time. Any value is stored
        // as given, -1 included.
        Hawk.put(KEY_LAST_CALL_TIME + holderId, time);
    }
}
