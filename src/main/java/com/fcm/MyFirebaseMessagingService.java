/*
 * Push messages are handled only through their data map, and a message whose data map is empty is
 * ignored. onNewToken just stores the token under REFRESHED_TOKEN, where other code can read it
 * later.
 */
package com.fcm;

import com.brasavel.utils.PushMsgUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;

import java.util.Map;

/**
 * The app's Firebase messaging service: each pushed message's data goes to PushMsgUtils, and a new
 * token is kept in Hawk until MainTabActivity has sent it to the server (fcm/regId).
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Hawk key shared by the writer and reader; changing it on one side loses the stored token.
     */
    public static final String REFRESHED_TOKEN = "refreshed_token";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null && !data.isEmpty()) {
            PushMsgUtils.handleChatMsg(this, data);
        }
    }

    @Override
    public void onNewToken(String token) {
        Hawk.put(REFRESHED_TOKEN, token);
    }
}
