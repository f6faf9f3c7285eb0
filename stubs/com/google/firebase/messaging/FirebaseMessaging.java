package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase messaging's FirebaseMessaging (plain: there is no Firebase server; a subscription succeeds and changes nothing). */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Any topic name succeeds here, unlike Firebase, which rejects names outside its allowed
        // character set.
        return new Task<>(null, null);
    }
}
