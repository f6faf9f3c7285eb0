/*
 * Builds form-encoded request bodies for the token and account endpoints and sends them through
 * CurlFunctions.postDatafromURL, returning the raw response string. Values come either from the
 * shared PreferencesTrueID store or from the caller's arguments. The three-argument post overload
 * is given an access token for authorized calls or an empty string for token refreshes. The
 * two-argument overload is used for the password, login-code and credential grants. Nothing is
 * parsed or stored here, so callers must handle the response.
 */
package com.vellelia.truelifelogin.authentication;

import android.app.Activity;
import android.net.Uri;

import com.vellelia.truelifelogin.libraries.CurlFunctions;
import com.vellelia.truelifelogin.libraries.JWTUtils;
import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;

import java.io.UnsupportedEncodingException;

public class ParseComServerAuthenticate {
    /**
     * Supplied by the caller and read at each request, so later writes to the store affect later
     * calls.
     */
    protected PreferencesTrueID pf;
    private CurlFunctions curlFunctions;

    public ParseComServerAuthenticate(Activity activity, PreferencesTrueID pf) {
        this.pf = pf;
        curlFunctions = new CurlFunctions(activity);
    }

    /**
     * Revokes the session of the stored client access token, sending IP, client id, device model
     * and location as form fields.
     */
    protected String userLogout() {
        String post_message = "";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("ip_address", pf.getIp_address())
                .appendQueryParameter("client_id", pf.getClient_id())
                .appendQueryParameter("device_model", pf.getAndroid_model())
                .appendQueryParameter("latlong", pf.getLocation());

        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.revoke_url, post_message, pf.getAccess_token_client());
    }

    /**
     * Sends the same revoke request as userLogout, but every value comes from the arguments, so it
     * works without the store holding a session.
     */
    public String userForceLogout(String access_token, String ip_address, String client_id, String android_model, String location) {
        String post_message = "";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("ip_address", ip_address)
                .appendQueryParameter("client_id", client_id)
                .appendQueryParameter("device_model", android_model)
                .appendQueryParameter("latlong", location);

        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.revoke_url, post_message, access_token);
    }

    /**
     * Refreshes using the root refresh token from the store. refreshToken below does the same for
     * any refresh token passed in.
     */
    protected String refreshAccessToken() {
        String post_message = "";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", pf.getClient_id())
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", pf.getRoot_refresh_token())
                .appendQueryParameter("device_id", pf.getAndroid_id())
                .appendQueryParameter("device_model", pf.getAndroid_model())
                .appendQueryParameter("latlong", pf.getLocation())
                .appendQueryParameter("ip_address", pf.getIp_address());

        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.api_get_token_url, post_message, "");
    }

    public String refreshToken(String refToken, boolean shouldIncludeScope) {
        String post_message = "";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", pf.getClient_id())
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", refToken)
                .appendQueryParameter("device_id", pf.getAndroid_id())
                .appendQueryParameter("device_model", pf.getAndroid_model())
                .appendQueryParameter("latlong", pf.getLocation())
                .appendQueryParameter("ip_address", pf.getIp_address());

        // Scope is sent only when asked for, and then it is the comma-joined scope string held in
        // the store.
        if (shouldIncludeScope) {
            builder.appendQueryParameter("scope", pf.getScope());
        }

        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.api_get_token_url, post_message, "");
    }

    public String getAccessTokenLoginNative(String userName, String password, String clientID, String deviceID, String deviceModel, String location, String ipAddress,
                                            String rootToken) {
        Uri.Builder builder = null;
        try {
            // The password is run through JWTUtils.encode before it is added, so the plain value
            // is never placed in the body.
            String encode_pass = JWTUtils.encode(password);

            // The scope is always the default from APIs rather than the stored one, and root_token
            // is fixed at 1.
            builder = new Uri.Builder()
                    .appendQueryParameter("username", userName)
                    .appendQueryParameter("password", encode_pass)
                    .appendQueryParameter("client_id", clientID)
                    .appendQueryParameter("grant_type", "password")
                    .appendQueryParameter("scope", APIs.default_scope)
                    .appendQueryParameter("state", "1")
                    .appendQueryParameter("extras", "android")
                    .appendQueryParameter("device_id", deviceID)
                    .appendQueryParameter("device_model", deviceModel)
                    .appendQueryParameter("latlong", location)
                    .appendQueryParameter("root_token", "1")
                    .appendQueryParameter("ip_address", ipAddress);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.api_get_token_url, post_message);
    }

    public String getProfileFromServer(String access_token_client, String ipAddress, String location) {

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("ip_address", ipAddress)
                .appendQueryParameter("latlong", location);

        String post_message = builder.build().getEncodedQuery();

        // Fetches the profile for the given access token, with only IP and location in the body.
        return CurlFunctions.postDatafromURL(APIs.api_get_user_info_url, post_message, access_token_client);
    }

    /**
     * The second argument is sent in the scope field, alongside the login code and a fixed
     * root_token of 1.
     */
    public String getTokenFromLoginCode(String login_code, String truelife_token) {
        String post_message = "";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("login_code", login_code)
                .appendQueryParameter("root_token", "1")
                .appendQueryParameter("scope", truelife_token);

        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.api_get_token_url, post_message);
    }

    public String getRootTokenCredential() {

        // The stored client token must be at least 50 characters long. Otherwise substring gets a
        // negative start and throws StringIndexOutOfBoundsException.
        String access_token_client = pf.getAccess_token_client();
        // Only the last 50 characters of the client token are sent
        String access_token_member = access_token_client.substring(access_token_client.length() - 50, access_token_client.length());
        String post_message = "";
        // The stored client id fills both client_id and member_client_id, with a
        // client_credentials grant and GLOBAL scope.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", pf.getClient_id())
                .appendQueryParameter("access_token", access_token_member)
                .appendQueryParameter("grant_type", "client_credentials")
                .appendQueryParameter("scope", "GLOBAL")
                .appendQueryParameter("member_client_id", pf.getClient_id());
        post_message = builder.build().getEncodedQuery();

        return CurlFunctions.postDatafromURL(APIs.api_get_root_token_credential, post_message);
    }

}
