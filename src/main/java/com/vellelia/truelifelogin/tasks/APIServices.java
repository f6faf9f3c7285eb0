/*
 * Builds the query strings, each beginning with '?', that are appended to the web sign-in,
 * sign-up, verify and recovery pages. Every public builder starts from mergeQuery, which adds a
 * state and a code challenge, then appends device and session values read from the same
 * PreferencesTrueID. The builders differ only in which extra parameters they add and in what
 * order: login alone adds scope and root_token, and verify alone adds the client access token and
 * leaves out flow.
 */
package com.vellelia.truelifelogin.tasks;

import com.vellelia.truelifelogin.utils.Auth0;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;

public class APIServices {

    public static String getQueryLogin(PreferencesTrueID preferencesTrueID){
        String query;

        query = mergeQuery(preferencesTrueID);
        query += "&device_id="      + preferencesTrueID.getAndroid_id();
        query += "&device_model="   + preferencesTrueID.getAndroid_model();
        query += "&latlong="        + preferencesTrueID.getLocation();
        query += "&ip_address="     + preferencesTrueID.getIp_address();
        query += "&lang="           + preferencesTrueID.getLanguage();
        query += "&flow="           + preferencesTrueID.getClient_flow();
        query += "&scope="          + preferencesTrueID.getScope();
        // root_token is always the literal 1 here, and no other builder sends it.
        query += "&root_token="     + "1";

        return query;
    }

    public static String getQueryRegister(PreferencesTrueID preferencesTrueID){
        String query;

        query = mergeQuery(preferencesTrueID);
        query += "&device_id="      + preferencesTrueID.getAndroid_id();
        query += "&device_model="   + preferencesTrueID.getAndroid_model();
        query += "&latlong="        + preferencesTrueID.getLocation();
        query += "&ip_address="     + preferencesTrueID.getIp_address();
        query += "&flow="           + preferencesTrueID.getClient_flow();
        query += "&lang="           + preferencesTrueID.getLanguage();

        return query;
    }

    public static String getQueryVerify(PreferencesTrueID preferencesTrueID){
        String query;

        query = mergeQuery(preferencesTrueID);
        // Verify is the only flow that sends the client access token, and it goes right after the
        // shared prefix.
        query += "&access_token="   + preferencesTrueID.getAccess_token_client();
        query += "&device_id="      + preferencesTrueID.getAndroid_id();
        query += "&device_model="   + preferencesTrueID.getAndroid_model();
        query += "&latlong="        + preferencesTrueID.getLocation();
        query += "&ip_address="     + preferencesTrueID.getIp_address();
        query += "&lang="           + preferencesTrueID.getLanguage();

        return query;
    }

    public static String getQueryRecovery(PreferencesTrueID preferencesTrueID){
        String query;

        query = mergeQuery(preferencesTrueID);
        query += "&device_id="      + preferencesTrueID.getAndroid_id();
        query += "&device_model="   + preferencesTrueID.getAndroid_model();
        query += "&latlong="        + preferencesTrueID.getLocation();
        query += "&ip_address="     + preferencesTrueID.getIp_address();
        query += "&lang="           + preferencesTrueID.getLanguage();
        query += "&flow="           + preferencesTrueID.getClient_flow();

        return query;
    }

    /**
     * Shared prefix for every builder. The verifier is created once and used twice, to derive
     * code_challenge and as the trailing segment, so within one string the two always belong
     * together. The S256 method is written as a constant, not taken from preferences.
     */
    private static String mergeQuery(PreferencesTrueID preferencesTrueID){
        String query;
        String codeVerifier = Auth0.INSTANCE.createCodeVerifier();
        query = "?device=android";
        query   += "&state="                    + Auth0.INSTANCE.randomState();
        query   += "&code_challenge="           + Auth0.INSTANCE.createCodeChallenge(codeVerifier);
        query   += "&code_challenge_method="    + "S256";
        query   += "&client_id="                + preferencesTrueID.getClient_id();
        query   += "&redirect_uri="             + preferencesTrueID.getReDirectUrl();
        // The raw verifier is appended in braces, with no '&' and no parameter name, directly
        // after the redirect_uri value. Every builder then adds its own parameters after it.
        query   += "{" +
                codeVerifier + "}";
        return query;
    }

}
