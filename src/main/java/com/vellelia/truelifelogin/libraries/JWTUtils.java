/*
 * Validates JWTs with jose4j and keeps small JSON files in the app's private storage. Both
 * validators first decode the unverified payload to read its aud and iss into static fields. They
 * then build a consumer that expects those values, requires exp and sub, and verifies the
 * signature against a key set fetched over HTTPS or supplied as cached JSON. Once jose4j accepts
 * the token, a further check against the current time with no skew decides the result. The file
 * helpers work in the directory used by openFileInput and openFileOutput.
 */
package com.vellelia.truelifelogin.libraries;

import android.content.Context;
import android.util.Base64;

import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.TrackingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class JWTUtils {
    /**
     * Filled from the unverified payload by each validator call and shared by both; if decoding
     * fails, the values from an earlier call stay in place.
     */
    private static String aud;
    private static String iss;

    /**
     * Returns true only when the signature verifies with a key from the set at s_url, the token
     * has a subject, its iss and aud match its own payload, and exp is not yet past. Invalid
     * tokens, and a JoseException or IOException while fetching keys (which leaves jwtConsumer
     * null), give false.
     */
    public static boolean Check_Valid_JWT(String m_token, String s_url) throws MalformedClaimException {
        String json_body;
        try {
            JSONParser parser = new JSONParser();
            json_body = getBody(m_token);
            JSONObject json = (JSONObject) parser.parse(json_body);
            aud = json.get("aud").toString();
            iss = json.get("iss").toString();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        JsonWebKey jwk;
        JwtConsumer jwtConsumer = null;
        try {
            HttpsJwks m_jws;
            m_jws = new HttpsJwks(s_url);
            HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(m_jws);
            jwk = null;
            // The first getJsonWebKeys call downloads the set from s_url and later calls reuse
            // jose4j's cached copy; the loop keeps the last key whose kid contains
            // APIs.kid_android, so if two keys match, the second wins.
            for (int i = 0; i < m_jws.getJsonWebKeys().size(); i++) {
                if (m_jws.getJsonWebKeys().get(i).getKeyId().contains(APIs.kid_android)) {
                    jwk = m_jws.getJsonWebKeys().get(i);
                }
            }

            jwk.getKeyId();
            // 3600 seconds of clock skew lets jose4j accept a token up to an hour past exp, so the
            // isBefore check below is what actually rejects expired tokens.
            jwtConsumer = new JwtConsumerBuilder()
                    .setRequireExpirationTime()
                    .setAllowedClockSkewInSeconds(3600)
                    .setRequireSubject()
                    .setExpectedIssuer(iss)
                    .setExpectedAudience(aud)
                    .setVerificationKeyResolver(httpsJwksKeyResolver)
                    .setVerificationKey(jwk.getKey())
                    .build();
        } catch (JoseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            // Validate the JWT and process it to the Claims
            if (jwtConsumer != null) {
                JwtClaims jwtClaims = jwtConsumer.processToClaims(m_token);
                NumericDate expireT = jwtClaims.getExpirationTime();
                // Example: with exp 30 minutes ago, processToClaims succeeds because of the skew,
                // but isBefore(now) is true and the method returns false.
                if (expireT.isBefore(NumericDate.now())) {
                    Logcat.i(TrackingService.TAG, "expire at " + expireT);
                    return false;
                } else {
                    Logcat.i(TrackingService.TAG, "expire at " + expireT + "this time is" + NumericDate.now());
                    System.out.println("JWT validation succeeded!" + jwtClaims);
                    return true;
                }
            } else {
                Logcat.i(TrackingService.TAG, "jwtConsumer is null ");
                return false;
            }
        } catch (InvalidJwtException e) {
            System.out.println("Invalid JWT! " + e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same checks as Check_Valid_JWT, but the keys come from json_jwk, a JWK set as JSON, and the
     * resolver picks the key that matches the token header instead of filtering by kid. A
     * malformed key set throws JoseException to the caller, and only InvalidJwtException becomes
     * false.
     */
    protected static boolean Check_Valid_JWT_cache_jwk(String m_token, String json_jwk) throws MalformedClaimException, JoseException {
        String json_body;
        try {
            JSONParser parser = new JSONParser();
            json_body = getBody(m_token);
            JSONObject json = (JSONObject) parser.parse(json_body);
            aud = json.get("aud").toString();
            iss = json.get("iss").toString();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        JsonWebKeySet jwksJWks = new JsonWebKeySet(json_jwk);

        JwksVerificationKeyResolver httpsJwksKeyResolver = new JwksVerificationKeyResolver(jwksJWks.getJsonWebKeys());

        // Create the Consumer
        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(3600) // allow some leeway in validating time based claims to account for clock skew
                .setRequireSubject()
                .setExpectedIssuer(iss)
                .setExpectedAudience(aud)
                .setVerificationKeyResolver(httpsJwksKeyResolver) // resolve the verification key from the cached key set
                .build(); // create the JwtConsumer instance

        try {
            //  Validate the JWT and process it to the Claims
            JwtClaims jwtClaims = jwtConsumer.processToClaims(m_token);
            NumericDate expireT = jwtClaims.getExpirationTime();
            if (expireT.isBefore(NumericDate.now())) {
                Logcat.e("Trueid", "expire at " + expireT);
                return false;
            } else {
                Logcat.e("Trueid", "expire at " + expireT + "this time is" + NumericDate.now());
                System.out.println("JWT validation succeeded!" + jwtClaims);
                return true;
            }

        } catch (InvalidJwtException e) {
            System.out.println("Invalid JWT! " + e);
            return false;
        }
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE decodes the '-' and '_' alphabet used in JWT segments.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public static String encode(String value) throws UnsupportedEncodingException {
        // getBytes uses the platform default charset, and without NO_WRAP or NO_PADDING the output
        // keeps '=' padding and ends with a newline, so it is not in JWT segment form.
        byte[] encodedBytes = Base64.encode(value.getBytes(), Base64.URL_SAFE);
        return new String(encodedBytes, "UTF-8");
    }

    protected static String getHeader(String token) throws Exception {
        String json = "jwt error";
        try {
            // The dot is escaped because split takes a regex; for "h.p.s" parts[0] is "h".
            String[] parts = token.split("\\.");
            json = getJson(parts[0]);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String getBody(String token) throws Exception {
        String json = "jwt error";
        try {
            String[] parts = token.split("\\.");   // split out the "parts" (header, payload and signature)
            // A token without a dot leaves one part, and the ArrayIndexOutOfBoundsException goes
            // to the caller; "jwt error" is returned only if UTF-8 decoding is unsupported.
            json = getJson(parts[1]);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Joins the file's lines with no separator, so a file with lines a and b reads as "ab". An
     * empty file gives an empty string, and a missing or unreadable file gives null.
     */
    public static String read(Context m_con, String Filename) {
        String temp = "";
        try {
            FileInputStream is = m_con.openFileInput(Filename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader inBuffer = new BufferedReader(isr);
            String Li;
            StringBuilder sb = new StringBuilder();
            while ((Li = inBuffer.readLine()) != null) {
                sb.append(Li);
            }
            temp = sb.toString();

        } catch (IOException e) {
            return null;
        }

        return temp;
    }

    public static boolean createJson(Context m_con, String Fileanem, String data) {

        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE replaces any existing file of that name, and a null data still leaves
            // an empty file; true means the write and close raised no error.
            outputStream = m_con.openFileOutput(Fileanem, Context.MODE_PRIVATE);
            if (data != null)
                outputStream.write(data.getBytes());
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }



    }

    public static boolean deleteJson(Context m_con, String Filename) {
        // Builds the path under getFilesDir, the directory openFileOutput writes to, and returns
        // false when the file is absent or can't be deleted.
        String myPath = m_con.getFilesDir().getAbsolutePath() + "/" + Filename;
        File myFile = new File(myPath);

        return myFile.delete();
    }

    public static boolean isFilePresent(Context m_con, String filename) {
        // Checks the same path that createJson writes and read opens.
        String myPath = m_con.getFilesDir().getAbsolutePath() + "/" + filename;
        File myFile = new File(myPath);
        return myFile.exists();
    }
}
