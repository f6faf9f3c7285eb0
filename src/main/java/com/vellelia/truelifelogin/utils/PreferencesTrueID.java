/*
 * Keeps the SDK's client settings, device details, cached remote endpoints, tokens and flags as
 * flat key–value entries. Each getter reads one fixed key with a default, and each setter writes
 * one key through its own editor. Nothing is cached in the object, so two instances see each
 * other's writes at once. Keys are string literals repeated in each getter and setter pair, so
 * renaming one side alone splits a value in two. Only the IP address is not stored; it is fetched
 * on every call.
 */
package com.vellelia.truelifelogin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and session, kept in one SharedPreferences file of the app: every instance,
 * made from any Context of the app, reads and writes the same values. Strings default to "".
 */
public class PreferencesTrueID {

    /**
     * The file name; changing it starts from an empty file, and this class can no longer read any
     * value written before.
     */
    private static final String PREFS_NAME = "TrueIDSDK";

    private final SharedPreferences sp;

    public PreferencesTrueID(Context context) {
        // Going through the application context keeps no Activity alive in this object;
        // MODE_PRIVATE limits the file to this app's own user id.
        sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A key that was never written reads back as "", and so does one set to null, since
        // SharedPreferences treats a null string as a removal. Callers therefore test for empty
        // rather than null.
        return sp.getString(key, "");
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory map at once, so a getter right after sees the value, but
        // it writes to disk in the background and reports no failure. Each setter is its own edit,
        // so setting several values is not one atomic change.
        sp.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /* client settings */
    public String getClient_id() { return getString("client_id"); }
    public void setClient_id(String client_id) { putString("client_id", client_id); }

    public String getClient_flow() { return getString("client_flow"); }
    public void setClient_flow(String client_flow) { putString("client_flow", client_flow); }

    public String getClient_scheme_for_sdk() { return getString("client_scheme_for_sdk"); }
    public void setClient_scheme_for_sdk(String scheme) { putString("client_scheme_for_sdk", scheme); }

    public String getClient_class() { return getString("client_class"); }
    public void setClient_class(String client_class) { putString("client_class", client_class); }

    public String getPackage_name() { return getString("package_name"); }
    public void setPackage_name(String package_name) { putString("package_name", package_name); }

    public String getReDirectUrl() { return getString("redirect_url"); }
    public void setReDirectUrl(String url) { putString("redirect_url", url); }

    public String getScope() { return getString("scope"); }
    public void setScope(String scope) { putString("scope", scope); }

    public String getEnvironment() { return getString("environment"); }
    public void setEnvironment(String environment) { putString("environment", environment); }

    public String getLanguage() { return getString("language"); }
    public void setLanguage(String language) { putString("language", language); }

    public String getReferral_app() { return getString("referral_app"); }
    public void setReferral_app(String referral_app) { putString("referral_app", referral_app); }

    public void setVersion(String version) { putString("version", version); }

    /* device */
    public String getAndroid_id() { return getString("android_id"); }
    public void setAndroid_id(String android_id) { putString("android_id", android_id); }

    public String getAndroid_model() { return getString("android_model"); }
    public void setAndroid_model(String android_model) { putString("android_model", android_model); }

    public String getLocation() { return getString("location"); }
    public void setLocation(String location) { putString("location", location); }

    /** The device's current IPv4 address, read each time. */
    public String getIp_address() { return UtilsSDK.getIPAddress(); }

    /* remote configuration kept for when APIs is not loaded */
    public String getJWTUrl() { return getString("jwt_url"); }
    public void setJWTUrl(String url) { putString("jwt_url", url); }

    public String getKIDAndroid() { return getString("kid_android"); }
    public void setKIDAndroid(String kid) { putString("kid_android", kid); }

    public String getApiGetTokenUrl() { return getString("api_get_token_url"); }
    public void setApiGetTokenUrl(String url) { putString("api_get_token_url", url); }

    /* session */
    public String getAccess_token_client() { return getString("access_token_client"); }
    public void setAccess_token_client(String token) { putString("access_token_client", token); }

    public String getRefresh_token_client() { return getString("refresh_token_client"); }
    public void setRefresh_token_client(String token) { putString("refresh_token_client", token); }

    public String getAccess_token_root() { return getString("access_token_root"); }
    public void setAccess_token_root(String token) { putString("access_token_root", token); }

    public String getRefresh_token_root() { return getString("refresh_token_root"); }
    public void setRefresh_token_root(String token) { putString("refresh_token_root", token); }

    /**
     * Not the same entry as refresh_token_root above: the two keys differ only in word order and
     * hold independent values.
     */
    public String getRoot_refresh_token() { return getString("root_refresh_token"); }
    public void setRoot_refresh_token(String token) { putString("root_refresh_token", token); }

    public String getRoot_token_credential() { return getString("root_token_credential"); }
    public void setRoot_token_credential(String token) { putString("root_token_credential", token); }

    public int getToken_expires_second() { return sp.getInt("token_expires_second", 0); }
    /**
     * Each key keeps one type: reading a key with a getter of another type, as getInt on a string,
     * throws ClassCastException, so a key must not be reused across types. An unset entry reads as
     * 0.
     */
    public void setToken_expires_second(int seconds) { sp.edit().putInt("token_expires_second", seconds).apply(); }

    /** Unix seconds after which the access token is taken as expired. */
    public long getCache_timestamp() { return sp.getLong("cache_timestamp", 0L); }
    /**
     * With nothing stored the default 0 is read, which any current Unix time is already past, so
     * an unset session counts as expired.
     */
    public void setCache_timestamp(long timestamp) { sp.edit().putLong("cache_timestamp", timestamp).apply(); }

    /* flags */
    public boolean isAutoLogin() { return getBoolean("auto_login"); }
    public void setIsAutoLogin(boolean autoLogin) { putBoolean("auto_login", autoLogin); }

    public boolean getIsLogin() { return getBoolean("is_login"); }
    public void setIsLogin(boolean isLogin) { putBoolean("is_login", isLogin); }

    public boolean getIsSelf() { return getBoolean("is_self"); }
    public void setIsSelf(boolean isSelf) { putBoolean("is_self", isSelf); }

    public boolean getIsRunService() { return getBoolean("is_run_service"); }
    public void setIsRunService(boolean isRunService) { putBoolean("is_run_service", isRunService); }

    public boolean getIsFirstInstall() { return getBoolean("is_first_install"); }
    /**
     * Like every flag here it defaults to false, so a fresh install reads false, not true, until
     * something sets it.
     */
    public void setIsFirstInstall(boolean isFirstInstall) { putBoolean("is_first_install", isFirstInstall); }
}
