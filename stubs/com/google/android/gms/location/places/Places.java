package com.google.android.gms.location.places;

import android.app.Activity;

/** Stand-in for Google Play services' Places (plain: the callers ask for the clients and use neither). */
public class Places {

    /**
     * Gives nothing back and does nothing, unlike Play services, which returns a GeoDataClient
     * here and a PlaceDetectionClient from the method below.
     */
    public static void getGeoDataClient(Activity activity, Object options) {
    }

    public static void getPlaceDetectionClient(Activity activity, Object options) {
    }
}
