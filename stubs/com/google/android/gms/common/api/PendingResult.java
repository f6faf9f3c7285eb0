package com.google.android.gms.common.api;

/** Stand-in for Google Play services' PendingResult: the result is already there and is handed to the callback at once. */
public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(mResult);
    }
}
