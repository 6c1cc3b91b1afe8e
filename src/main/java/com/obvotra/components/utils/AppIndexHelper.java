/*
 * Records and ends app-indexing views for an item identified by an effid, but only for a fixed set
 * of package names, through one lazily built GoogleApiClient shared by all calls. recordView first
 * closes any open view, connects the client, derives an app URI and a web URL from the package
 * name and effid, and sends a view request whose asynchronous callback stores the effid on
 * success. recordViewEnd sends a view-end request for the stored effid, disconnects the client and
 * clears the stored effid. The static client and currentEffid are the only shared state, and calls
 * are expected in recordView then recordViewEnd order.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class AppIndexHelper {

    /**
     * Shared by every call. It is built once by getApiClient and reused, while recordView and
     * recordViewEnd connect and disconnect it.
     */
    private static GoogleApiClient apiClient = null;
    /**
     * Effid of the open view, with 0 meaning none. It is set only in the success callback of
     * recordView and cleared by recordViewEnd.
     */
    private static int currentEffid = 0;

    /**
     * Returns null unless the context is non-null, its package passes isSupportedPackage and the
     * SDK level is above 8. These checks run on every call, so an unsupported caller gets null
     * even after the client exists.
     */
    public static GoogleApiClient getApiClient(Context c) {
        //check if supported package
        if (c != null && isSupportedPackage(c.getPackageName()) && AppConfig.sdkVersion > 8) {
            //if no api client
            if (apiClient == null)
                apiClient = new GoogleApiClient.Builder(c.getApplicationContext())
                        .addApi(AppIndex.APP_INDEX_API)
                        .build();
            // The client is built from the application context, so it holds no reference to the
            // context passed in; later calls with any supported context return this same instance.
            return apiClient;
        }
        else return null;
    }




    public static void recordView(Activity activity, int effid, String name) {

        // Creation is attempted only when no client exists. getApiClient may still return null, in
        // which case the check further down skips recording.
        if (apiClient == null)
            apiClient = getApiClient(activity);

        // Closes any view still open before starting a new one. recordViewEnd disconnects the
        // client and zeroes currentEffid, which is why connect is called again below.
        if (currentEffid != 0)
            recordViewEnd(activity);

        // effid 0 is the no-view marker, so it is never recorded; a null activity also stops here
        // even when a client already exists.
        if (effid != 0 && apiClient != null && activity != null) {
            // connect only starts the connection; the view request below is issued straight after
            // without waiting for it.
            apiClient.connect();

            final String TITLE = name;
            // Both addresses come from the package name by prefix. For example, with package
            // com.photofacerfull and effid 42, the app URI has that package as host, a
            // com.zentevan.photofacer segment and effid=42, and the web URL is the photofacer
            // browse page with effid=42 as its query.
            final String API_URL = buildAppUri(activity.getPackageName(), effid);
            Utils.logDebug("AppIndexing", "api url "+API_URL);
            final Uri APP_URI = Uri.parse(API_URL);
            final  String WEB_URL = buildWebUrl(activity.getPackageName(), effid);
            Utils.logDebug("AppIndexing", "web url "+WEB_URL);
            final Uri WEB_URI = Uri.parse(WEB_URL);

            Utils.logDebug("AppIndexing", "App indexing effid "+effid+" title "+TITLE+" url "+WEB_URL);


            // The outcome arrives through the callback set below, not as a return value.
            PendingResult<Status> result = AppIndex.AppIndexApi.view(apiClient, activity, APP_URI, TITLE, WEB_URI, null);

            // The callback is raw, so onResult gets a plain Result and casts it; the cast holds
            // because view returns a PendingResult of Status.
            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status)result);
                }

                public void handleStatus(Status status) {
                    if (status.isSuccess()) {
                        Utils.logDebug("AppIndexing", "Recorded effid " + effid + " successfully.");
                        // currentEffid changes only here, after success. Between recordView
                        // returning and this callback it is still 0, so a recordViewEnd call in
                        // that window sends nothing.
                        currentEffid = effid;
                    } else {
                        // A failure leaves currentEffid at 0, so no view-end is sent later for
                        // this effid.
                        Utils.logError("AppIndexing", "There was an error recording the effid " + effid + ". " + status.toString());
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the activity is non-null, its package is supported and a view is open,
     * meaning currentEffid is not 0.
     */
    public static void recordViewEnd(Activity activity) {
        //check if supported package
        if (activity!= null && isSupportedPackage(activity.getPackageName()) && currentEffid != 0) {

            // Rebuilds the app URI from the stored effid with the same builder recordView used, so
            // the end request names the same URI as the view request.
            final String API_URL = buildAppUri(activity.getPackageName(), currentEffid);
            Utils.logDebug("AppIndexing", "api url "+API_URL);
            final Uri APP_URI = Uri.parse(API_URL);

            PendingResult<Status> result = AppIndex.AppIndexApi.viewEnd(apiClient, activity, APP_URI);

            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status)result);
                }

                public void handleStatus(Status status) {
                    if (status.isSuccess()) {
                        Utils.logDebug("AppIndexing", "Recorded end view effid " + currentEffid + " successfully.");
                        currentEffid = 0;
                    } else {
                        Utils.logError("AppIndexing", "There was an error recording the effid " + currentEffid + ". " + status.toString());
                    }
                }
            });

            // Disconnects right after issuing the request without waiting for the callback, and
            // zeroes currentEffid whatever the outcome, so a failed end is not retried.
            apiClient.disconnect();
            Utils.logDebug("AppIndexing", "Disconnected");
            currentEffid = 0;
        }
    }

    /**
     * Exact match against eight package names. Unlike the prefix checks in the builders, it
     * rejects com.photomontager without the full suffix, and also com.zalrotix, com.paintle and
     * io.zentevan.videopaintle, even though the builders handle them.
     */
    private static boolean isSupportedPackage(String packageName) {
        return packageName.equals("com.valrotro") ||

                packageName.equals("com.photomontagerfull") ||

                packageName.equals("com.photofacerfull") ||

                packageName.equals("com.superbannerfull") ||

                packageName.equals("com.obvotra.pixanimator") ||

                packageName.equals("io.zentevan.supervideo") ||

                packageName.equals("io.zentevan.pixslider") ||

                packageName.equals("io.zentevan.action");
    }

    /**
     * Prefixes are tested top to bottom and the first match wins, so com.photomontager and
     * com.photomontagerfull share one path. The photomodifier prefix and any package matching no
     * prefix yield the empty string.
     */
    private static String buildAppUri(String packageName, int effid) {
        if (packageName.startsWith("com.zalrotix")) {
            return "android-app://"+packageName+"/com.zentevan.zalrotix/effid="+effid;
        } else if (packageName.startsWith("com.photomontager")) {
            return "android-app://"+packageName+"/com.zentevan.photomontager/effid="+effid;
        } else if (packageName.startsWith("com.photofacer")) {
            return "android-app://"+packageName+"/com.zentevan.photofacer/effid="+effid;
        } else if (packageName.startsWith("com.superbanner")) {
            return "android-app://"+packageName+"/com.zentevan.superbanner/effid="+effid;
        } else if (packageName.startsWith("com.paintle")) {
            return "android-app://"+packageName+"/com.zentevan.paintle/effid="+effid;

        } else if (packageName.startsWith("com.obvotra.pixanimator")) {
            return "android-app://"+packageName+"/com.zentevan.pixanimator/effid="+effid;

        } else if (packageName.startsWith("io.zentevan.supervideo")) {
            return "android-app://"+packageName+"/com.zentevan.supervideo/effid="+effid;

        } else if (packageName.startsWith("io.zentevan.action")) {
            return "android-app://"+packageName+"/com.zentevan.action/effid="+effid;

        } else if (packageName.startsWith("io.zentevan.photomodifier")) {
            return "";

        } else if (packageName.startsWith("io.zentevan.videopaintle")) {
            return "android-app://"+packageName+"/com.zentevan.videopaintle/effid="+effid;

        }else if (packageName.startsWith("io.zentevan.pixslider")) {
            return "android-app://"+packageName+"/com.zentevan.pixslider/effid="+effid;

        }
        return "";
    }

    /**
     * Uses the same prefix order as buildAppUri, so both builders pick the same app family for any
     * package; the paintle prefix maps to a page named for stickers.
     */
    private static String buildWebUrl(String packageName, int effid) {
        if (packageName.startsWith("com.zalrotix")) {
            return "http://appmaker.example/zalrotix-browse-effects.php?effid="+effid;
        } else if (packageName.startsWith("com.photomontager")) {
            return "http://appmaker.example/photomontager-browse-effects.php?effid="+effid;
        } else if (packageName.startsWith("com.photofacer")) {
            return "http://appmaker.example/photofacer-browse-effects.php?effid="+effid;
        } else if (packageName.startsWith("com.superbanner")) {
            return "http://appmaker.example/superbanner-browse-effects.php?effid="+effid;
        } else if (packageName.startsWith("com.paintle")) {
            return "http://appmaker.example/stickers-browse-effects.php?effid="+effid;

        } else if (packageName.startsWith("com.obvotra.pixanimator")) {
            return "http://appmaker.example/pixanimator-browse-effects.php?effid="+effid;

        } else if (packageName.startsWith("io.zentevan.supervideo")) {
            return "http://appmaker.example/supervideo-browse-effects.php?effid="+effid;

        } else if (packageName.startsWith("io.zentevan.action")) {
            return "http://appmaker.example/action-browse-effects.php?effid="+effid;

        } else if (packageName.startsWith("io.zentevan.photomodifier")) {
            return "";

        } else if (packageName.startsWith("io.zentevan.videopaintle")) {
            return "http://appmaker.example/videopaintle-browse-effects.php?effid="+effid;

        } else if (packageName.startsWith("io.zentevan.pixslider")) {
            return "http://appmaker.example/pixslider-browse-effects.php?effid="+effid;

        }
        return "";
    }
}
