/*
 * Static helpers: a DNS-based connectivity probe, an email format check, and a launcher that
 * passes tokens to another app through a custom URI scheme and closes the calling activity.
 */
package com.vellelia.truelifelogin.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    protected static final String TAG = Utils.class.getSimpleName();

    /**
     * Counts a successful name lookup of a fixed host as internet access; any exception, such as
     * having no network, gives false.
     */
    public static boolean hasInternetAccess() {
        try {
            InetAddress h = InetAddress.getByName("www.google.co.th");
            return !h.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static void goToAppWithScheme(Activity context, String scheme_app, String access_token,
                                         String refresh_token, boolean is_singletask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("access_token", access_token);
        intent.putExtra("refresh_token", refresh_token);
        if (is_singletask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The URI holds only the scheme, so the receiving app is chosen by its scheme filter, and
        // the tokens travel as extras.
        Uri uri = new Uri.Builder().scheme(scheme_app).build();
        intent.setData(uri);

        // If no app handles the scheme, the exception is logged and the activity is still finished
        // in the next block.
        try {
            context.startActivity(intent);
            context.finish();
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
        try {
            context.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
