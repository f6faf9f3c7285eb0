/*
 * Wraps HTTPS GET and POST requests behind static methods that each check Utils.hasInternetAccess
 * first, open an HttpsURLConnection with the shared timeouts, and return the response body as a
 * String, with "" standing for failure. The Activity handed to the constructor is kept in a static
 * field that all methods share. It is used on the offline path, either to read a cached JSON copy
 * or to post a no-internet dialog through AlertDialogs, so an instance must be constructed before
 * any static call can reach that path. The POST variants also read error responses and check them
 * against an error/code/messages JSON shape before returning them.
 */
package com.vellelia.truelifelogin.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;

public class CurlFunctions {
    protected static final String TAG = CurlFunctions.class.getSimpleName();
    /**
     * Static, so the most recently constructed instance decides which Activity every static method
     * uses; until a constructor runs it is null.
     */
    private static Activity context;
    /**
     * 10 * 1000 = 10,000 ms, used as both the connect timeout and the read timeout of every
     * request.
     */
    private static int TIMEOUT = 10 * 1000;

    /**
     * Only sets the shared static context; construct one with the current Activity before calling
     * the static methods so the offline branches have a context.
     */
    public CurlFunctions(Activity m_activity) {
        context = m_activity;
    }

    /**
     * GETs m_url and returns the body; when offline it returns what JWTUtils.read gives for the
     * cached name local_json instead, and on any exception it returns "".
     */
    public static String getDataFromUrlFireBase(String m_url, String local_json) {
        String result = "";
        try {
            if (Utils.hasInternetAccess()) {
                URL m_softUrl = new URL(m_url);
                HttpsURLConnection s_urlConnection = (HttpsURLConnection) m_softUrl.openConnection();
                s_urlConnection.setRequestMethod("GET");
                s_urlConnection.setConnectTimeout(TIMEOUT);
                s_urlConnection.setReadTimeout(TIMEOUT);
                InputStream in = new BufferedInputStream(s_urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine strips line endings and each line gets a "\n" added back, so a body
                // "a\r\nb" comes back as "a\nb\n" with a trailing newline.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                in.close();
                s_urlConnection.disconnect();
                result = sb.toString();
                return result;
            } else {
                // offline: fall back to the locally cached copy
                result = JWTUtils.read(context, local_json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure ends in an empty string rather than a partial body, including an HTTP
            // error status of 400 or above, which makes getInputStream throw.
            result = "";
        }
        return result;
    }

    /**
     * Same GET as getDataFromUrlFireBase but with no offline cache: when offline it posts the
     * no-internet dialog and returns "", so only a successful read yields non-empty text.
     */
    public static String getDatafromURL(String s_url) {
        String result = "";
        try {
            if (Utils.hasInternetAccess()) {
                URL m_softUrl = new URL(s_url);
                HttpsURLConnection s_urlConnection = (HttpsURLConnection) m_softUrl.openConnection();
                s_urlConnection.setRequestMethod("GET");
                s_urlConnection.setConnectTimeout(TIMEOUT);
                s_urlConnection.setReadTimeout(TIMEOUT);
                InputStream in = new BufferedInputStream(s_urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                in.close();
                s_urlConnection.disconnect();
                result = sb.toString();
                return result;
            } else {
                // AlertDialogs only posts work to the UI thread, so this returns "" at once
                // without waiting for the user.
                AlertDialogs(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * POSTs query as the UTF-8 request body and adds an Authorization: Bearer header unless Bearer
     * is the empty string; Bearer must not be null because equals is called on it. Returns the
     * success body, the error-response text, or "" when offline or when an I/O exception occurs
     * before a response is read.
     */
    public static String postDatafromURL(String s_url, String query, String Bearer) {
        String result = "";
        try {
            if (Utils.hasInternetAccess()) {
                URL m_softUrl = new URL(s_url);
                HttpsURLConnection s_urlConnection = (HttpsURLConnection) m_softUrl.openConnection();
                s_urlConnection.setRequestMethod("POST");
                if (!Bearer.equals("")) {
                    s_urlConnection.setRequestProperty("Authorization", "Bearer " + Bearer);
                }

                s_urlConnection.setConnectTimeout(TIMEOUT);
                s_urlConnection.setReadTimeout(TIMEOUT);

                s_urlConnection.setDoInput(true);
                // setDoOutput has to be set before getOutputStream opens the connection; the query
                // is written exactly as given, so it must already be encoded the way the server
                // expects.
                s_urlConnection.setDoOutput(true);
                OutputStream os = s_urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Only 200 counts as success, so any other status, even another 2xx, takes the
                // error branch.
                int m_respond = s_urlConnection.getResponseCode();

                if (m_respond != HttpsURLConnection.HTTP_OK) {
                    Logcat.d(TAG, "ParameterCode : error");

                    InputStream in_stream = new BufferedInputStream(s_urlConnection.getErrorStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in_stream));

                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Error lines are joined with no separator, unlike the success branch, so
                        // an error body "{\n}" comes back as "{}".
                        sb.append(line);
                    }

                    result = sb.toString();

                    Logcat.d(TAG, "ParameterCode1 : " + result);
                /*{"error":{"code":"00001","messages":"Invalid token"}}*/
                    try {
                        JSONParser parser = new JSONParser();
                        // The parse checks that the body has the error/code/messages shape shown
                        // above; when a key is missing, get returns null and toString then throws,
                        // which the Throwable catch absorbs, leaving result as the raw text.
                        JSONObject json = (JSONObject) parser.parse(result);

                        // The nested error object is serialized and parsed again to get it as a
                        // JSONObject; code and messages are only logged, not returned separately.
                        JSONObject json_place = (JSONObject) parser.parse(json.get("error").toString());
                        String code = json_place.get("code").toString();
                        String message = json_place.get("messages").toString();

                        Logcat.d(TAG, "ParameterCodeC : " + code);
                        Logcat.d(TAG, "ParameterCodeM : " + message);
                        // On a well-formed error the caller receives the parser's re-serialization
                        // of the whole object, not the raw text, so whitespace and key order may
                        // differ.
                        result = json.toString();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else {
                    InputStream in = new BufferedInputStream(s_urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    in.close();
                    s_urlConnection.disconnect();
                    result = sb.toString();
                }
            } else {
                AlertDialogs(context);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // result is still "" if the failure came before any response was read, and also when
        // offline.
        return result;
    }

    /**
     * Same flow as the three-argument overload, but it never sends an Authorization header, and it
     * also logs the URL and the status code.
     */
    public static String postDatafromURL(String s_url, String query) {
        String result = "";
        try {

            if (Utils.hasInternetAccess()) {
                URL m_softUrl = new URL(s_url);
                HttpsURLConnection s_urlConnection = (HttpsURLConnection) m_softUrl.openConnection();
                s_urlConnection.setRequestMethod("POST");
                s_urlConnection.setConnectTimeout(TIMEOUT);
                s_urlConnection.setReadTimeout(TIMEOUT);

                s_urlConnection.setDoInput(true);
                s_urlConnection.setDoOutput(true);

                Logcat.d(TAG, "Parameter : " + s_url);

                OutputStream os = s_urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int m_respond = s_urlConnection.getResponseCode();
                Logcat.d(TAG, "ParameterCode : " + m_respond);
                if (m_respond != HttpsURLConnection.HTTP_OK) {
                    Logcat.d(TAG, "ParameterCode : error");

                    InputStream in_stream = new BufferedInputStream(s_urlConnection.getErrorStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in_stream));

                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();

                    Logcat.d(TAG, "ParameterCode1 : " + result);
                /*{"error":{"code":"00001","messages":"Invalid token"}}*/
                    try {
                        JSONParser parser = new JSONParser();
                        JSONObject json = (JSONObject) parser.parse(result);

                        JSONObject json_place = (JSONObject) parser.parse(json.get("error").toString());
                        String code = json_place.get("code").toString();
                        String message = json_place.get("messages").toString();

                        Logcat.d(TAG, "ParameterCodeC : " + code);
                        Logcat.d(TAG, "ParameterCodeM : " + message);
                        result = json.toString();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else {
                    Logcat.d(TAG, "ParameterCode : SUCCESS");
                    InputStream in = new BufferedInputStream(s_urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    in.close();
                    s_urlConnection.disconnect();
                    result = sb.toString();
                }
            } else {
                AlertDialogs(context);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Logs result as it stood when the IOException was thrown; the method then returns
            // that same value.
            Logcat.d(TAG, "ParameterCode2 : " + result);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Shows a cancelable no-internet message with one yes-labelled button that only dismisses it;
     * m_con must be non-null, which is why the shared context has to be set by the constructor
     * first.
     */
    private static void AlertDialogs(final Activity m_con) {
        // the requests run on worker threads: the dialog is made and shown on the UI thread
        m_con.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built on every call, so repeated offline requests each show
                // their own dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(m_con).create();

                if (!alertDialog.isShowing()) {

                    alertDialog.setMessage(m_con.getString(R.string.error_internet_access));
                    // Cancelable lets the back key close the dialog as well as the button.
                    alertDialog.setCancelable(true);
                    alertDialog.setButton(m_con.getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    alertDialog.dismiss();
                }
            }
        });
    }

}
