/*
 * Collects the string keys shared across the app. These are intent extra names for login data and
 * for objects passed between screens, keys for stored values, broadcast action names, and a
 * category string. Senders and receivers must use the same constant for a value to reach them.
 * NEED_REFRESH is the one mutable member: process-wide state that any class can read or write.
 */
package com.brasavel.capsule.constants;

public class Extras {
    public static final String MAIN_CATEGORY = "com.wherecom.elarisafefamily";

    /**
     * Extra names for login and device data; both the sender and the reader of an intent must use
     * the same key.
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_LOGOUT = "isLogout";
    public static final String EXTRA_IMEI = "imei";

    /**
     * Keys for persisted values. Changing one of these strings leaves data saved under the old
     * text where lookups by the new key do not find it. The stored text can differ from the
     * constant's name, as with KEY_FILE_UPLOAD_NUM, whose value is "file_update_num".
     */
    public static final String KEY_PREF_ACCOUNT = "pref_account";
    public static final String KEY_STEP_RANK = "step_rank";
    public static final String KEY_STEP_VALUE = "today_step_value";
    public static final String KEY_RECOMMEND_PIC_LIST = "recommend_pic_list";
    public static final String KEY_FILE_UPLOAD_NUM = "file_update_num";
    public static final String KEY_LAST_LOCA_TIME = "last_location_time";
    public static final String KEY_LAST_VIEW_TIME = "last_view_time";
    public static final String KEY_USER_DATA = "user_data";
    public static final String KEY_TAKEPIC_SENDED = "take_pic_cmd_sended";
    public static final String KEY_LOAC_SENDED = "loca_cmd_sended";
    public static final String KEY_RMON_SENDED = "rmon_cmd_sended";
    public static final String KEY_HOLDER_CACHE = "key_cache";

    /**
     * Extra names under which the current holder, user, friend, family member, command, volume,
     * alarm and curriculum objects are passed between screens.
     */
    public static final String EXTRAS_HOLDER = "current_holder";
    public static final String EXTRAS_USER = "current_user";
    public static final String EXTRAS_WATCH_FRIEND = "holder_friend";
    public static final String EXTRAS_FAMILY_MEMBER = "holder_family_member";
    public static final String EXTRAS_CMD = "cmd";
    public static final String EXTRAS_ADD_FLAG = "flag_add";
    public static final String EXTRAS_VOLUME = "holder_volume";
    public static final String EXTRAS_ALARM = "holder_alarm";
    public static final String EXTRAS_CURRICULUM = "curriculum";

    // Broadcast
    public static final String ACTION_FCM_NOTIFE = "fcm_notife";
    /**
     * These actions have no package prefix, unlike ACTION_REFRESH_DEVICE_LIST. Receivers must
     * register the exact short string.
     */
    public static final String ACTION_REFRESH_HOLDER = "refresh_holder";
    public static final String ACTION_REFRESH_POSITION = "refresh_position";
    public static final String ACTION_REFRESH_RECORD = "refresh_record";
    public static final String ACTION_INCOMING_VIDEO = "incoming_video";
    public static final String ACTION_CANCEL_VIDEO = "cancel_video";
    public static final String ACTION_CANCEL_VOICE = "cancel_voice";
    public static final String ACTION_REFRESH_DEVICE_LIST = "com.brasavel.capsule.REFRESH_DEVICE_LIST";

    /**
     * Public, static and not final, so it is shared process-wide state. It starts as true, and any
     * class may read or reset it.
     */
    public static boolean NEED_REFRESH = true;
}
