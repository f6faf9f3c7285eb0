/*
 * Loads a tracking definition file and answers lookups against it: screen names by key, account
 * action definitions by name, and a screen name derived from a web URL. The constructor can first
 * refresh tracking.json from a URL. It then reads the stored file once and caches three parts of
 * it, which getScreens and getEvents use afterwards. If the file is absent or malformed, those
 * cached parts stay null.
 */
package com.vellelia.truelifelogin.utils;

import android.content.Context;

import com.vellelia.truelifelogin.libraries.CurlFunctions;
import com.vellelia.truelifelogin.models.Screens;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService {

    private Context context;
    public static String TAG = TrackingService.class.getSimpleName();
    /**
     * The "Action" object under Events.Account, keyed by action name; it is null when
     * tracking.json was absent or lacked that path.
     */
    private JSONObject objEvent;
    private JSONObject objScr;
    /**
     * The "Category" string under Events.Account, copied into every Actions that getEvents fills.
     */
    private String strCategory;


    public TrackingService(Context context) {
        this(context, null);
    }

    public TrackingService(Context context, String url) {
        this.context = context;
        if (url != null) {
            // The refresh runs before the file is read, so the cached objects come from the newest
            // download when one was written.
            fetchJsonTracking(url, "tracking.json");
        }

        boolean checkFile = FileSDK.isPresentJsonFile(context, "tracking.json");

        if (checkFile) {
            String dataFromAssets = FileSDK.readJsonFile(context, "tracking.json");
            try {
                // Each part is parsed separately in this order; if an earlier lookup throws, the
                // later fields stay null.
                objEvent = new JSONObject(dataFromAssets).getJSONObject("Events")
                        .getJSONObject("Account").getJSONObject("Action");
                objScr = new JSONObject(dataFromAssets).getJSONObject("Screens");
                strCategory = new JSONObject(dataFromAssets).getJSONObject("Events")
                        .getJSONObject("Account").getString("Category");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no stored file, the download is written as is. An existing file is replaced only by a
     * non-empty download, so a failed fetch keeps the old copy.
     */
    private void fetchJsonTracking(String url, String fileName) {
        String dataFromUrlFireBase;
        boolean checkFile = FileSDK.isPresentJsonFile(context, fileName);
        dataFromUrlFireBase = CurlFunctions.getDataFromUrlFireBase(url, fileName);
        if (!checkFile) {
            FileSDK.createJsonFile(context, fileName, dataFromUrlFireBase);
        } else {
            if (!dataFromUrlFireBase.isEmpty()) {
                FileSDK.deleteJsonFile(context, fileName);
                FileSDK.createJsonFile(context, fileName, dataFromUrlFireBase);
            }
        }
    }

    /**
     * Wraps the string stored under the given key in Screens; a missing key is logged and null is
     * returned.
     */
    public Screens getScreens(String name) {
        Screens screens = null;
        try {
            screens = new Screens(objScr.getString(name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return screens;
    }

    /**
     * Always returns a non-null Actions, which is left unfilled when events were not loaded or the
     * name is unknown.
     */
    public Actions getEvents(String name) {
        JSONObject objAction;
        Actions action = new Actions();
        if (objEvent != null) {
            if (objEvent.has(name)) {
                try {
                    objAction = objEvent.getJSONObject(name);
                    ArrayList<String> arrayList_reason = new ArrayList<>();
                    JSONArray ArrayReason;
                    ArrayList<StatusCodes> ArrayStatusCode = new ArrayList<>();
                    JSONArray arrayStatus_code;
                    // An empty "reason" string skips the list; otherwise the value is read as an
                    // array of strings, e.g. ["timeout","cancel"] gives a two-element list.
                    if (objAction.getString("reason").length() > 0) {
                        ArrayReason = objAction.getJSONArray("reason");
                        for (int i = 0; i < ArrayReason.length(); i++) {
                            arrayList_reason.add(ArrayReason.getString(i));
                        }
                    }
                    // The same rule applies to "status_code": each element must be an object with
                    // "code" and "msg", e.g. [{"code":"401","msg":"expired"}] yields one
                    // StatusCodes.
                    if (objAction.getString("status_code").length() > 0) {
                        arrayStatus_code = objAction.getJSONArray("status_code");
                        for (int i = 0; i < arrayStatus_code.length(); i++) {
                            JSONObject arrData = arrayStatus_code.getJSONObject(i);
                            StatusCodes status_code = new StatusCodes();
                            status_code.setCode(arrData.getString("code"));
                            status_code.setMsg(arrData.getString("msg"));
                            ArrayStatusCode.add(status_code);
                        }
                    }
                    action.setCategory(strCategory);
                    action.setArrayList_status_code(ArrayStatusCode);
                    action.setArrayList_reason(arrayList_reason);
                    action.setName(objAction.getString("name"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return action;
    }

    /**
     * Checks the lowercased URL against a fixed order of patterns and returns the first screen
     * name that matches, or an empty string when none does. Order matters: any URL containing
     * "signin" becomes LOGIN even if a later pattern also matches, and "signup/otp" is tested
     * before it.
     */
    public String TrackingScreensURL(String current_url) {

        current_url = current_url.toLowerCase();
        String scr_name;
        scr_name = "";

        if (current_url.contains("signup/otp")) {
            scr_name = "SIGNUP_OTP";
        } else if (current_url.contains("signin")) {
            scr_name = "LOGIN";
        } else if (current_url.contains("signup/success?")) {
            scr_name = "SIGNUP_SUCCESS";
        } else if (current_url.contains("signup/exist?")) {
            scr_name = "SIGN_UP_ALREADY";
        } else if (current_url.contains("signup?") && current_url.contains("flow=a")) {
            scr_name = "SIGNUP_FLOW_A";
        } else if (current_url.contains("signup?") && current_url.contains("flow=d")) {
            scr_name = "SIGNUP_FLOW_D";
        } else if (current_url.contains("recovery?")) {
            scr_name = "FORGOT";
        } else if (current_url.contains("recovery/otp?")) {
            scr_name = "FORGOT_OTP";
        } else if (current_url.contains("recovery/verify_code?") || current_url.contains("recovery/email?")) {
            scr_name = "FORGOT_EMAIL_CODE";
        } else if (current_url.contains("recovery/password?")) {
            scr_name = "FORGOT_RESET_PASS";
        } else if (current_url.contains("recovery/success?")) {
            scr_name = "FORGOT_SUCCESS";
        } else if (current_url.contains("mapping?")) {
            scr_name = "VERIFY";
        } else if (current_url.contains("recovery/verify_identity?")) {
            scr_name = "FORGOT_VERIFY";
        } else if (current_url.contains("mapping/mapproduct?")) {
            scr_name = "VERIFY_SERVICE";
        } else if (current_url.contains("mapping/otp?")) {
            scr_name = "VERIFY_OTP";
        } else if (current_url.contains("mapping/success?")) {
            scr_name = "VERIFY_SUCCESS";
        } else if (current_url.contains("mapping/already?")
                || current_url.contains("recovery/verify?")) {
            scr_name = "VERIFY_ALREADY";
        } else {
            Logcat.d(TAG, "NO TRACKING SCREEN");
        }
        return scr_name;
    }


}
