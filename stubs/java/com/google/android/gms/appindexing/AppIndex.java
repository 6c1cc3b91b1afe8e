/*
 * Stand-in for Google App Indexing (com.google.android.gms.appindexing.AppIndex): an indexing
 * service, not rebuilt. Views and view ends are accepted (a success status) and sent nowhere.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class AppIndex {

    public static final Api APP_INDEX_API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        public PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri,
                                          String title, Uri webUrl, List<?> outLinks) {
            return new PendingResult<Status>(new Status(0));
        }

        public PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
            return new PendingResult<Status>(new Status(0));
        }
    };

    private AppIndex() {
    }
}
