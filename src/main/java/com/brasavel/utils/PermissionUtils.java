/*
 * Filters the result of a runtime permission request and forwards the request code to the callback
 * only when every result is granted; the activity and the permission names are not inspected.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Hands the result of a runtime permission request back to the screen that asked.
 */
public class PermissionUtils {

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Calls onPermissionGranted when every asked permission was granted.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant permissionGrant) {
        // An empty result array, as for an interrupted request, calls nothing.
        if (activity == null || permissionGrant == null || grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            // A single denial is enough to skip the callback, and a denial gets no callback of its
            // own.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionGrant.onPermissionGranted(requestCode);
    }
}
