/*
 * Callbacks LoginNative uses for token storage, account setup, service start and tracking events.
 */
package com.vellelia.truelifelogin.loginnative;

import org.json.JSONObject;

public interface LoginNativeInterface {
    void setPreferencesTIDToken(JSONObject jsonObject);

    void setAccount();

    void startService();

    void onTrackingEvents(String Action, boolean isCancel, boolean isSuccess);

}
