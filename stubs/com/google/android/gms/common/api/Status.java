package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status (plain: every call of the stand-ins succeeds). */
public class Status {

    public boolean isSuccess() {
        return true;
    }
}
