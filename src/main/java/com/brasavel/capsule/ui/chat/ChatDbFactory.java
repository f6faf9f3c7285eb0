/*
 * Process-wide registry that maps each user id to its ChatDatabaseReal, created lazily on the
 * first wrapper request. Listener registration and the close methods look the user up in the map
 * and do nothing if no database exists for that user yet. processName turns ids into names usable
 * for files and tables.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brasavel.capsule.base.App;

import java.util.concurrent.ConcurrentHashMap;

/**
 *  1. user, table都要转换特殊字符
 */
public class ChatDbFactory {

    //<userId, ChatDatabaseReal>
    private final static ConcurrentHashMap<String, ChatDatabaseReal> sDbMap = new ConcurrentHashMap<>();

    /**
     * Returns null for a null context or an empty user id. The slow path locks on
     * ChatDatabaseReal.class, the same monitor closeAllDatabases holds.
     */
    private static ChatDatabaseReal createDatabase(Context ctx, String userId) {
        if(ctx == null || TextUtils.isEmpty(userId)) {
            return null;
        }
        ChatDatabaseReal res = sDbMap.get(userId);
        if(res == null) {
            synchronized (ChatDatabaseReal.class) {
                res = sDbMap.get(userId);
                if(res == null) {
                    res = new ChatDatabaseReal(ctx, userId);
                    sDbMap.put(userId, res);
                }
            }
        }
        return res;
    }

    /**
     * Returns null whenever createDatabase does, so callers must check the result.
     */
    public static ChatDatabase createDbWrapper(Context ctx, String userId, String friendId) {
        ChatDatabaseReal db = createDatabase(ctx, userId);
        if(db != null) {
            return db.createDatabaseWarapper(friendId);
        }
        return null;
    }

    /**
     * Has no effect until a wrapper has been requested for this user, because only that request
     * creates the map entry.
     */
    public static void registerDbListener(String userId, ChatDatabase.UpdateListener l) {
        ChatDatabaseReal dbReal = sDbMap.get(userId);
        if(dbReal != null) {
            dbReal.addListener(l);
        }
    }

    public static void unregisterDbListener(String userId, ChatDatabase.UpdateListener l) {
        ChatDatabaseReal dbReal = sDbMap.get(userId);
        if(dbReal != null) {
            dbReal.removeListener(l);
        }
    }

    public static void closeDatabase(String userId, String friendId) {
        ChatDatabaseReal db = sDbMap.get(userId);
        if(db != null) {
            db.closeWrapper(friendId);
        }
    }

    /**
     * Closes the helper but leaves it in sDbMap, so a later createDbWrapper reuses the same
     * instance along with its listeners.
     */
    public static void closeDatabases(String userId){
        ChatDatabaseReal db = sDbMap.get(userId);
        if(db != null) {
            db.close();
        }
    }

    public static void closeAllDatabases() {
        synchronized (ChatDatabaseReal.class) {
            for (ChatDatabaseReal db : sDbMap.values()) {
                db.clearListeners();
                db.close();
            }
            sDbMap.clear();
        }
    }

    /**
     * Builds <app dir>/<processed from>/<processed to>, giving each sender and receiver pair its
     * own directory.
     */
    public static String generateFilePath(String from, String to) {
        return App.getAppSDDir() + "/" + ChatDbFactory.processName(from) + "/" + ChatDbFactory.processName(to);
    }

    public static String processName(String name){
        name = name.replace("@","_");
        name = name.replace(".","_");
        return name;
    }
}
