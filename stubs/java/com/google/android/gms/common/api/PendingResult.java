/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult). Play
 * services are not rebuilt: the stand-in calls answer at once, so the result is ready when made
 * and is handed to the callback as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
