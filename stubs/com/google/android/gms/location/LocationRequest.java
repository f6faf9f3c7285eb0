package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationRequest: how often updates are wanted. */
public class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    private long mInterval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    /** Plain: Android's LocationManager, which answers here, is asked at the given interval whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Plain: updates come no faster than the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
