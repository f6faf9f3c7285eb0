package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps' MapsInitializer (plain: the stand-in map needs no set-up). */
public class MapsInitializer {

    /**
     * Returns no status code, unlike Google Maps, where initialize returns an int.
     */
    public static void initialize(Context context) {
    }
}
