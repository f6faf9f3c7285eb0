/*
 * Flags are stored under keys built from a prefix, the kind and the holder id. For example, tab 2
 * of holder 15 is stored as "tab_new_2_15", so each watch keeps its own set. A read gives false
 * when no key has been stored yet.
 */
package com.brasavel.capsule.push;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;

/**
 * The "new" marks of the main screen: per watch, one for each tab (1 messages, 2 chat) and one for
 * each kind of text message the watch received (57). They are kept in Hawk, so a mark set by a push
 * survives until the user opens what it points at, across restarts. A change is announced to the
 * main screen (action_tab_new, action_sms_new), which redraws its dots.
 */
public class NotificationCenter {

    private static final String KEY_TAB = "tab_new_";
    private static final String KEY_SHORT_MESSAGE = "short_message_unread_";

    public static boolean isTabNew(Context context, int tab, long holderId) {
        // Tab 1 of holder 15 reads "tab_new_1_15".
        return Hawk.get(KEY_TAB + tab + "_" + holderId, false);
    }

    public static void setTabNew(Context context, int tab, boolean isNew, long holderId) {
        Hawk.put(KEY_TAB + tab + "_" + holderId, isNew);
        // The broadcast is sent after the put, so a receiver that reads isTabNew sees the new
        // value. It is sent on every call, even when the value did not change.
        context.sendBroadcast(new Intent("action_tab_new"));
    }

    public static boolean getShortMessageUnRedFlag(int type, long holderId) {
        // Type 57 with holder 15 reads "short_message_unread_57_15".
        return Hawk.get(KEY_SHORT_MESSAGE + type + "_" + holderId, false);
    }

    public static void setShortMessageUnRedFlag(Context context, int type, boolean unread, long holderId) {
        Hawk.put(KEY_SHORT_MESSAGE + type + "_" + holderId, unread);
        // As with setTabNew, the value is written first and the broadcast is sent on every call.
        context.sendBroadcast(new Intent("action_sms_new"));
    }
}
